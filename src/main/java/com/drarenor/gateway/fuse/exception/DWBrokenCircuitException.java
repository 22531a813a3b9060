/*
 * Checked fuse exception for a broken circuit whose constructor turns on the automatic-status flag
 * and sets the outbound-error HTTP status code from DefaultConfig.
 */
package com.drarenor.gateway.fuse.exception;

import com.drarenor.gateway.fuse.config.DefaultConfig;

public class DWBrokenCircuitException extends DWFuseException {
	private static final long serialVersionUID = 1L;

	public DWBrokenCircuitException(String message) {		
		super(message);
		super.setAutoFuseHttpStatusCode(true);
		super.setStatusCode(DefaultConfig.OUTBOUND_ERROR_HTTP_STATUS_CODE);
	}

}
