/*
 * Checked error for a call without a token to a method that disallows anonymous access. The
 * message names the method, module and service, in that order.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.container.DWParameters;

/**
 * 方法不允许匿名调用(缺少token)
 */
public class DWMethodNotAllowAnonymousException extends Exception {

    private static final long serialVersionUID = 1L;

    public DWMethodNotAllowAnonymousException(String module, String service, String method, DWParameters parameters) {
        super(String.format("token is required: method '%s' of module '%s', service '%s' does not allow anonymous calls",
                method, module, service));
    }
}
