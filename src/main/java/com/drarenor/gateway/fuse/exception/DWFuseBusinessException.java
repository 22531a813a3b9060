/*
 * Unchecked wrapper that keeps the original throwable in its own field, so the inherited cause and
 * message stay null.
 */
package com.drarenor.gateway.fuse.exception;

public class DWFuseBusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private Throwable throwable;

    public DWFuseBusinessException(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
