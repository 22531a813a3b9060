/*
 * Checked error for an unknown module and service pair; the message names both.
 */
package com.drarenor.app.container.exceptions;

/**
 * 找不到模块的服务
 */
public class DWHeaderNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DWHeaderNotFoundException(String group, String service) {
        super(String.format("service not found: module '%s', service '%s'", group, service));
    }
}
