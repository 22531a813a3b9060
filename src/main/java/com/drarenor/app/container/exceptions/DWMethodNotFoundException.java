/*
 * Checked error when no overload fits. The message lists only the supplied parameter names, e.g.
 * [id, name], or [] when parameters are null.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.container.DWParameters;

/**
 * 找不到服务的方法
 */
public class DWMethodNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DWMethodNotFoundException(String module, String service, String method, DWParameters parameters) {
        super(String.format("method not found: module '%s', service '%s', method '%s', parameters %s", module, service,
                method, parameters == null ? "[]" : parameters.getPararmeters().keySet()));
    }
}
