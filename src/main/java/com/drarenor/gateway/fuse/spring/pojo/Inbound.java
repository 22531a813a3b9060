/*
 * Holds optional inbound settings. Each field stays null until its setter runs. Each getter takes
 * a fallback and returns it while the field is unset, so the caller supplies the defaults.
 */
package com.drarenor.gateway.fuse.spring.pojo;

public class Inbound {
	private Boolean enable;
	private Integer maxWaitSec;
	private Integer limit;
	private Long resetNanoSec;
	
	/**
	 * The null check must come before the unboxing return. For example, enable unset and
	 * defaultValue false returns false.
	 */
	public boolean isEnable(boolean defaultValue) {
		if(enable==null) {
			return defaultValue;
		}
		return enable;
	}
	/**
	 * The setter takes a primitive, so once a value is set it cannot be cleared back to unset.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	public int getMaxWaitSec(int defaultValue) {
		if(maxWaitSec==null) {
			return defaultValue;
		}
		return maxWaitSec;
	}
	public void setMaxWaitSec(int maxWaitSec) {
		this.maxWaitSec = maxWaitSec;
	}
	public int getLimit(int defaultValue) {
		if(limit==null) {
			return defaultValue;
		}
		return limit;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public long getResetNanoSec(long defaultValue) {
		if(resetNanoSec==null) {
			return defaultValue;
		}
		return resetNanoSec;
	}
	public void setResetNanoSec(long resetNanoSec) {
		this.resetNanoSec = resetNanoSec;
	}
	

}
