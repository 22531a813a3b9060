/*
 * Checked exception whose message names the missing EAI service, e.g. eai service not found:
 * 'foo'.
 */
package com.drarenor.gateway.filter.exceptions;

/**
 * 找不到 EAI 服务(或回调)
 */
public class DWEaiMethodNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DWEaiMethodNotFoundException(String name) {
        super(String.format("eai service not found: '%s'", name));
    }
}
