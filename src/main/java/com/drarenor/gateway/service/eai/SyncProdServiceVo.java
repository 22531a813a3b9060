/*
 * Carries a syncProd call's body and headers into IEAISyncProdService.execute, which also returns
 * one; digiSrvCode is filled in later through its setter.
 */
package com.drarenor.gateway.service.eai;

import java.util.Map;

/**
 * syncProd 服务的请求/响应：报文、header 与 digi-srvcode
 */
public class SyncProdServiceVo {

    private Map<String, Object> body;
    private Map<String, String> headers;
    /**
     * Not set by the constructor; stays null until setDigiSrvCode is called.
     */
    private String digiSrvCode;

    public SyncProdServiceVo(Map<String, Object> body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getDigiSrvCode() {
        return digiSrvCode;
    }

    public void setDigiSrvCode(String digiSrvCode) {
        this.digiSrvCode = digiSrvCode;
    }
}
