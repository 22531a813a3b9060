/*
 * Fuse exception for exceeded rate limits, preset to fuse its HTTP status automatically with the
 * inbound error code from DefaultConfig.
 */
package com.drarenor.gateway.fuse.exception;

import com.drarenor.gateway.fuse.config.DefaultConfig;

/**
 * 超過限流額度時拋出, 帶有剩餘額度 (remaining) 與重置等候時間 (reset, nano sec); -1 表示無法取得
 */
public class DWOverLimitException extends DWFuseException {
	private static final long serialVersionUID = 1L;

	/**
	 * Both stay -1 unless their setters are called.
	 */
	private int remaining = -1;
	private long reset = -1;

	public DWOverLimitException(String message) {
		super(message);
		super.setAutoFuseHttpStatusCode(true);
		super.setStatusCode(DefaultConfig.INBOUND_ERROR_HTTP_STATUS_CODE);
	}

	public int getRemaining() {
		return remaining;
	}

	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	public long getReset() {
		return reset;
	}

	public void setReset(long reset) {
		this.reset = reset;
	}
}
