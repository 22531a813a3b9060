/*
 * Checked exception for expired tokens, raised by verifyToken and by IAM 401 replies that mark the
 * token expired.
 */
package com.drarenor.gateway.token.exception;

/**
 * token 已过期
 */
public class DWTokenExpiredException extends Exception {

    public DWTokenExpiredException(String message) {
        super(message);
    }

    public DWTokenExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
