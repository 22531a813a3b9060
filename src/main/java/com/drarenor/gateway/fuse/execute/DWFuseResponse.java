/*
 * Mutable holder for limiter quota data; both fields start at -1 and change only through their
 * setters.
 */
package com.drarenor.gateway.fuse.execute;

/**
 * 熔斷/限流執行結果的共同部分: 剩餘額度 (remaining) 與重置等候時間 (reset, nano sec); -1 表示無法取得
 */
public class DWFuseResponse {
	private int remaining = -1;
	private long reset = -1;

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
