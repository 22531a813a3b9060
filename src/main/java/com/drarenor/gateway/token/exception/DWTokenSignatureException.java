/*
 * Checked exception for empty, invalid or IAM-refused tokens, raised by TokenService.
 */
package com.drarenor.gateway.token.exception;

/**
 * token 签名不正确、格式错误或不被认可
 */
public class DWTokenSignatureException extends Exception {

    public DWTokenSignatureException(String message) {
        super(message);
    }

    public DWTokenSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
