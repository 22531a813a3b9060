/*
 * Holds optional outbound settings that follow the same pattern as Inbound. The boxed fields stay
 * null until set, and each getter returns the caller's fallback while its field is null.
 */
package com.drarenor.gateway.fuse.spring.pojo;

public class Outbound {
	private Boolean enable;
	private Integer failureRate;
	private Integer openSec;
	private Integer halfOpenCalculateSize;
	private Integer closeCalculateSize;
	
	public boolean isEnable(boolean defaultValue) {
		if(enable==null) {
			return defaultValue;
		}
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	/**
	 * For example, failureRate unset with defaultValue 50 returns 50. Once setFailureRate(20) has
	 * run, it returns 20 whatever default is passed.
	 */
	public int getFailureRate(int defaultValue) {
		if(failureRate==null) {
			return defaultValue;
		}
		return failureRate;
	}
	/**
	 * The setter takes a primitive int, so a value that has been set can never return to null and
	 * the fallback stops applying.
	 */
	public void setFailureRate(int failureRate) {
		this.failureRate = failureRate;
	}
	public int getOpenSec(int defaultValue) {
		if(openSec==null) {
			return defaultValue;
		}
		return openSec;
	}
	public void setOpenSec(int openSec) {
		this.openSec = openSec;
	}
	public int getHalfOpenCalculateSize(int defaultValue) {
		if(halfOpenCalculateSize==null) {
			return defaultValue;
		}
		return halfOpenCalculateSize;
	}
	public void setHalfOpenCalculateSize(int halfOpenCalculateSize) {
		this.halfOpenCalculateSize = halfOpenCalculateSize;
	}
	public int getCloseCalculateSize(int defaultValue) {
		if(closeCalculateSize==null) {
			return defaultValue;
		}
		return closeCalculateSize;
	}
	public void setCloseCalculateSize(int closeCalculateSize) {
		this.closeCalculateSize = closeCalculateSize;
	}
}
