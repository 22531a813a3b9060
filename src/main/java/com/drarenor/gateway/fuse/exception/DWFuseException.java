/*
 * Checked base exception for fuse failures that carries two mutable extras beside its message: an
 * HTTP status code that stays zero until set, and a flag that stays false until set, which
 * DWBrokenCircuitException turns on together with its code.
 */
package com.drarenor.gateway.fuse.exception;

public class DWFuseException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private boolean isAutoFuseHttpStatusCode;
	private int statusCode;

	public DWFuseException(String cause) {
		super(cause);
	}	

	public boolean isAutoFuseHttpStatusCode() {
		return isAutoFuseHttpStatusCode;
	}

	public void setAutoFuseHttpStatusCode(boolean isAutoFuseHttpStatusCode) {
		this.isAutoFuseHttpStatusCode = isAutoFuseHttpStatusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	
}
