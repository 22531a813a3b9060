/*
 * Unchecked wrapper that keeps a throwable in its own field, so the inherited cause and message
 * stay null.
 */
package com.drarenor.gateway.fuse.exception;

public class DWFuseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private Throwable throwable;

	public DWFuseRuntimeException(Throwable throwable) {
		this.throwable = throwable;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
