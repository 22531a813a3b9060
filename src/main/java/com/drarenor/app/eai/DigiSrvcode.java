/*
 * Two service codes, success "000" and failure "100"; value() is the string DWEAICallback places
 * in the digi-srvcode header.
 */
package com.drarenor.app.eai;

/**
 * EAI 响应的 digi-srvcode
 */
public enum DigiSrvcode {

    success("000"), failure("100");

    private final String value;

    DigiSrvcode(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
