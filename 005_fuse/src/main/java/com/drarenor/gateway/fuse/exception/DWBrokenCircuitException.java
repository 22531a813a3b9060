package com.drarenor.gateway.fuse.exception;

public class DWBrokenCircuitException extends DWFuseException {
	private static final long serialVersionUID = 1L;

	public DWBrokenCircuitException(String message) {		
		super(message);
		super.setAutoFuseHttpStatusCode(true);
		super.setStatusCode(503);
	}

}
