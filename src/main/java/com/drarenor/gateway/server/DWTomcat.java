/*
 * Embedded Tomcat factory whose connector settings come from an optional dw-server.properties on
 * the classpath. A customizer registered at construction reads that file when it runs and applies
 * port, accept queue, connection and thread limits, each falling back to the constants below when
 * its key is absent. A missing or empty file sets only port 8085, leaving the other attributes at
 * Tomcat's defaults.
 */
package com.drarenor.gateway.server;

import java.io.InputStream;
import java.util.Properties;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;

public class DWTomcat extends TomcatServletWebServerFactory {
    /**
     * Kept as strings because they serve as Properties defaults; only the port is parsed to a
     * number.
     */
    private static final String DEFAULT_PORT = "8085";
    private static final String ACCEPT_COUNT = "100";
    private static final String MAX_CONNECTIONS = "10000";
    private static final String MIN_SPARE_THREADS = "10";
    private static final String MAX_THREADS = "200";

    public DWTomcat(){
        this.initialize();
    }

    private void initialize(){
        super.addConnectorCustomizers(new DWTomcatConnectorCustomizer());
    }

    private class DWTomcatConnectorCustomizer implements TomcatConnectorCustomizer {
        @Override
        public void customize(Connector connector) {
            Properties properties = new Properties();
            ClassLoader classLoader = DWTomcat.class.getClassLoader();

            try(InputStream inputStream = classLoader.getResourceAsStream("dw-server.properties")){
                // properties file不存在
                if(inputStream == null) {
                    connector.setPort(Integer.valueOf(DEFAULT_PORT));
                    return;
                }

                properties.load(inputStream);

                // properties file尚未定義內容
                if(properties.isEmpty()){
                    connector.setPort(Integer.valueOf(DEFAULT_PORT));
                    return;
                }

                // A file holding only unrelated keys still reaches here, so every setting takes
                // its constant, e.g. port 8085 and 200 max threads.
                String port = properties.getProperty("server.port", DEFAULT_PORT);
                String acceptCount = properties.getProperty("server.tomcat.acceptCount", ACCEPT_COUNT);
                String maxConnections = properties.getProperty("server.tomcat.maxConnections", MAX_CONNECTIONS);
                String minSpareThreads = properties.getProperty("server.tomcat.minSpareThreads", MIN_SPARE_THREADS);
                String maxThreads = properties.getProperty("server.tomcat.maxThreads", MAX_THREADS);

                connector.setPort(Integer.valueOf(port));                // 服务器端口for启用https或http
                connector.setProperty("acceptCount", acceptCount);      // for每个端口可接受的最大请求数量
                connector.setProperty("maxConnections", maxConnections);     // 實際服务器的连接数
                connector.setProperty("minSpareThreads", minSpareThreads);        // 基本空閒线程數
                connector.setProperty("maxThreads", maxThreads);          // 最大线程數
            } catch (Exception e) {
                // exception後進行port重新覆蓋，避免遺漏
                connector.setPort(Integer.valueOf(DEFAULT_PORT));
                // A port such as "abc" fails parsing before any other attribute is set, so the
                // connector ends up with port 8085 and Tomcat's own limits.
                e.printStackTrace();
            }



        }
    }
}
