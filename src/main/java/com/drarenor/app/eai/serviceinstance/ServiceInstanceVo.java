/*
 * Describes one service instance by id, IP address and port. The values are fixed at construction
 * and exposed only through getters.
 */
package com.drarenor.app.eai.serviceinstance;

/**
 * 服务实例
 */
public class ServiceInstanceVo {

    private String instanceId;
    private String ip;
    private int port;

    public ServiceInstanceVo(String instanceId, String ip, int port) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.port = port;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
