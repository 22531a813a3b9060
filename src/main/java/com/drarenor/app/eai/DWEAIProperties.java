/*
 * Exposes settings from dw-eai.properties through one instance created eagerly when the class
 * initializes. The file is read once. String getters return null for unset keys unless they supply
 * a default, and numeric and boolean getters parse on every call. SyncProdProperties is an inner
 * class and reads the same Properties object.
 */
package com.drarenor.app.eai;

import com.drarenor.app.module.utils.DWResourceUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * EAI 的设定，读取 classpath 上的 dw-eai.properties
 */
public class DWEAIProperties {

    private static final DWEAIProperties instance = new DWEAIProperties();

    private final Properties properties = DWResourceUtils.getProperties("dw-eai.properties");

    private final SyncProdProperties syncProdProperties = new SyncProdProperties();

    private DWEAIProperties() {
    }

    public static DWEAIProperties getProperties() {
        return instance;
    }

    public String getHostProd() {
        return properties.getProperty("eai.host.prod");
    }

    public String getHostVer() {
        return properties.getProperty("eai.host.ver");
    }

    public String getHostId() {
        return properties.getProperty("eai.host.id");
    }

    public String getHostUid() {
        return properties.getProperty("eai.host.uid");
    }

    /**
     * 注册给 ESP 的 ip，未设定时为本机地址
     */
    public String getHostIp() throws UnknownHostException {
        String ip = properties.getProperty("eai.host.ip");
        // An empty configured value is returned as it is. Without a setting, resolving the local
        // host may throw UnknownHostException.
        return ip != null ? ip : InetAddress.getLocalHost().getHostAddress();
    }

    public String getHostRetryTimes() {
        // The retry, interval and concurrency settings default to empty strings, not null.
        return properties.getProperty("eai.host.retrytimes", "");
    }

    public String getHostRetryInterval() {
        return properties.getProperty("eai.host.retryinterval", "");
    }

    public String getHostConcurrence() {
        return properties.getProperty("eai.host.concurrence", "");
    }

    public String getContextPath() {
        return properties.getProperty("eai.contextpath", "");
    }

    public String getRestfulServicePath() {
        return properties.getProperty("eai.restfulservicepath", "/eai");
    }

    public String getServerUrl() {
        return properties.getProperty("eai.server.url");
    }

    public String getServerRegisterServicePath() {
        return properties.getProperty("eai.server.registerservicepath");
    }

    /**
     * 链路数据在 redis 中的存活时间(秒)
     */
    public long getRedisKeyExpireTime() {
        // The default of 604800 seconds is 7 × 24 × 3600, i.e. one week. A non-numeric value
        // throws NumberFormatException.
        return Long.parseLong(properties.getProperty("eai.redis.keyexpiretime", "604800"));
    }

    public boolean getFasyncTaskPoolEnable() {
        // parseBoolean treats anything except case-insensitive "true" as false.
        return Boolean.parseBoolean(properties.getProperty("eai.fasync.pool.enable", "false"));
    }

    public int getFasyncTaskExecutorServiceThreads() {
        // Defaults to 10. A non-integer value throws NumberFormatException.
        return Integer.parseInt(properties.getProperty("eai.fasync.pool.threads", "10"));
    }

    public String getFasyncTaskExecutorServiceThreadNamePrefix() {
        return properties.getProperty("eai.fasync.pool.threadnameprefix", "eai-fasync-");
    }

    public SyncProdProperties getSyncProdProperties() {
        return syncProdProperties;
    }

    /**
     * syncProd 的 doSrvProcess/doSrvTest 所调用的服务(bean 名，多模块时为 模块名:bean 名)
     */
    public class SyncProdProperties {

        public String getDoSrvProcessServiceId() {
            // Both service ids return null when unset.
            return properties.getProperty("eai.syncprod.dosrvprocess.serviceid");
        }

        public String getDoSrvTestServiceId() {
            return properties.getProperty("eai.syncprod.dosrvtest.serviceid");
        }
    }
}
