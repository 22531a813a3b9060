/*
 * Embedded Undertow factory configured once in its constructor from an optional
 * dw-server.properties on the classpath, setting port and IO and worker thread counts; a missing
 * or empty file sets only port 8085.
 */
package com.drarenor.gateway.server;

import java.io.InputStream;
import java.util.Properties;

import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;

public class DWUndertow extends UndertowServletWebServerFactory {
    private static final String DEFAULT_PORT = "8085";

    public DWUndertow(){
        this.initialize();
    }

    private void initialize() {
        Properties properties = new Properties();
        ClassLoader classLoader = DWUndertow.class.getClassLoader();

        try(InputStream inputStream = classLoader.getResourceAsStream("dw-server.properties")){
            // properties file不存在
            if(inputStream == null) {
                super.setPort(Integer.valueOf(DEFAULT_PORT));
                return;
            }

            properties.load(inputStream);

            // properties file尚未定義內容
            if(properties.isEmpty()){
                super.setPort(Integer.valueOf(DEFAULT_PORT));
                return;
            }

            String port = properties.getProperty("server.port", DEFAULT_PORT);
            int cpuCount = Runtime.getRuntime().availableProcessors();
            // Example: with 4 processors the defaults are 4 IO and 32 worker threads; with 1
            // processor, 2 and 16.
            int defaultIoThreads = Math.max(cpuCount, 2);
            int defaultWorkerThreads = defaultIoThreads * 8;
            String ioThreads = properties.getProperty("server.undertow.io-threads", String.valueOf(defaultIoThreads));
            // The worker default comes from the processor count, not from a configured io-threads
            // value.
            String workerThreads = properties.getProperty("server.undertow.worker-threads", String.valueOf(defaultWorkerThreads));

            super.setPort(Integer.valueOf(port));                // 服务器端口for启用https或http
            super.setIoThreads(Integer.valueOf(ioThreads));
            super.setWorkerThreads(Integer.valueOf(workerThreads));
        } catch (Exception e) {
            // exception後進行port重新覆蓋，避免遺漏
            super.setPort(Integer.valueOf(DEFAULT_PORT));
            // Setters run in order, so a bad worker value still resets the port to 8085 while the
            // IO thread count set just before stays applied.
            e.printStackTrace();
        }
    }
}
