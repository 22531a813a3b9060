/*
 * Checked exception whose message reads "argument 'name': message", e.g. "argument 'id': must be
 * positive".
 */
package com.drarenor.app.container.exceptions;

/**
 * 参数不合法
 */
public class DWArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DWArgumentException(String name, String message) {
        super("argument '" + name + "': " + message);
    }
}
