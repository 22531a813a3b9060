/*
 * Identifies a request awaiting an EAI callback by its reqId alone. equals and hashCode compare
 * only reqId, so a new instance built from the same id matches a stored one, and two null ids are
 * equal.
 */
package com.drarenor.app.commons.eai.alarm;

import java.util.Objects;

/**
 * 等待 EAI 回调的请求，以 reqId 识别(确认回调时以同一 reqId 的新实例比对)
 */
public class EAICallbackDelayed {

    private final String reqId;

    public EAICallbackDelayed(String reqId) {
        this.reqId = reqId;
    }

    public String getReqId() {
        return reqId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EAICallbackDelayed && Objects.equals(reqId, ((EAICallbackDelayed) o).reqId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reqId);
    }
}
