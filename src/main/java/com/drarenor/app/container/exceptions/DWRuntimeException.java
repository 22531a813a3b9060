/*
 * Unchecked error, optionally keeping its cause, e.g. when an EAI callback post fails.
 */
package com.drarenor.app.container.exceptions;

/**
 * 运行期异常
 */
public class DWRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DWRuntimeException(String message) {
        super(message);
    }

    public DWRuntimeException(String message, Exception cause) {
        super(message, cause);
    }
}
