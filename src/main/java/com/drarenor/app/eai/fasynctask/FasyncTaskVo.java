/*
 * Holds one stored asynchronous task: its request id, tenant, original request headers and message
 * body. All fields are set in the constructor and only read afterwards.
 */
package com.drarenor.app.eai.fasynctask;

import java.util.Map;

/**
 * 持久化的异步任务
 */
public class FasyncTaskVo {

    private String digiReqId;
    private String tenantId;
    private Map<String, Object> requestHeaders;
    private String messageBody;

    public FasyncTaskVo(String digiReqId, String tenantId, Map<String, Object> requestHeaders, String messageBody) {
        this.digiReqId = digiReqId;
        this.tenantId = tenantId;
        this.requestHeaders = requestHeaders;
        this.messageBody = messageBody;
    }

    public String getDigiReqId() {
        return digiReqId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Map<String, Object> getRequestHeaders() {
        return requestHeaders;
    }

    public String getMessageBody() {
        return messageBody;
    }
}
