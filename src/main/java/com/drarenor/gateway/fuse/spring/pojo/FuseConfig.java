/*
 * Holds gateway-wide fuse switches, the two error HTTP status codes and a map of named Fuse
 * entries. The booleans and both status codes start at fixed defaults, the codes taken from
 * DefaultConfig, and each has a getter and setter. toOptionMap flattens the six scalar settings
 * into string options, while the Fuse map is read and replaced only through getFuse and setFuse.
 */
package com.drarenor.gateway.fuse.spring.pojo;

import com.drarenor.gateway.fuse.config.DefaultConfig;

import java.util.HashMap;
import java.util.Map;

public class FuseConfig {
	private boolean isIgnoreUnassignedXRateLimitHeader = true;
	private boolean isXRateLimitHeaderOn = true;
	private boolean isCollectMetrics = false;
	private boolean isAutoFuseHttpStatusCode = true;
	private int inboundErrorHttpStatusCode = DefaultConfig.INBOUND_ERROR_HTTP_STATUS_CODE;
	private int outboundErrorHttpStatusCode = DefaultConfig.OUTBOUND_ERROR_HTTP_STATUS_CODE;
	
	/**
	 * Starts empty rather than null. setFuse swaps in the caller's map reference and getFuse hands
	 * back that same map, so changes a caller makes to the returned map change this config.
	 */
	private Map<String, Fuse> fuse = new HashMap<>();
	
	/**
	 * Builds a new map on each call, keyed by field name, with each value rendered by
	 * String.valueOf: the default flags become "true" or "false", and the codes become decimal
	 * text. The fuse map is not included.
	 */
	public Map<String, String> toOptionMap () {
		Map<String, String> map = new HashMap<String, String>();
		map.put("isIgnoreUnassignedXRateLimitHeader", String.valueOf(isIgnoreUnassignedXRateLimitHeader));
		map.put("isXRateLimitHeaderOn", String.valueOf(isXRateLimitHeaderOn));
		map.put("isCollectMetrics", String.valueOf(isCollectMetrics) );
		map.put("isAutoFuseHttpStatusCode", String.valueOf(isAutoFuseHttpStatusCode));
		map.put("inboundErrorHttpStatusCode", String.valueOf(inboundErrorHttpStatusCode));
		map.put("outboundErrorHttpStatusCode", String.valueOf(outboundErrorHttpStatusCode));
		return map;
	}
	
	public Map<String, Fuse> getFuse() {
		return fuse;
	}
	public void setFuse(Map<String, Fuse> fuse) {
		this.fuse = fuse;
	}
	
	public boolean isIgnoreUnassignedXRateLimitHeader() {
		return isIgnoreUnassignedXRateLimitHeader;
	}
	
	/**
	 * Setter names keep the "is" prefix of the field name, but the boolean getters drop it.
	 */
	public void setIsIgnoreUnassignedXRateLimitHeader(boolean isIgnoreUnassignedXRateLimitHeader) {
		this.isIgnoreUnassignedXRateLimitHeader = isIgnoreUnassignedXRateLimitHeader;
	}
	
	public boolean isXRateLimitHeaderOn() {
		return isXRateLimitHeaderOn;
	}
	
	public void setIsXRateLimitHeaderOn(boolean isXRateLimitHeaderOn) {
		this.isXRateLimitHeaderOn = isXRateLimitHeaderOn;
	}

	public boolean isCollectMetrics() {
		return isCollectMetrics;
	}

	public void setIsCollectMetrics(boolean isCollectMetrics) {
		this.isCollectMetrics = isCollectMetrics;
	}

	public boolean isAutoFuseHttpStatusCode() {
		return isAutoFuseHttpStatusCode;
	}

	public void setIsAutoFuseHttpStatusCode(boolean isAutoFuseHttpStatusCode) {
		this.isAutoFuseHttpStatusCode = isAutoFuseHttpStatusCode;
	}

	public int getInboundErrorHttpStatusCode() {
		return inboundErrorHttpStatusCode;
	}

	public void setInboundErrorHttpStatusCode(int inboundErrorHttpStatusCode) {
		this.inboundErrorHttpStatusCode = inboundErrorHttpStatusCode;
	}

	public int getOutboundErrorHttpStatusCode() {
		return outboundErrorHttpStatusCode;
	}

	public void setOutboundErrorHttpStatusCode(int outboundErrorHttpStatusCode) {
		this.outboundErrorHttpStatusCode = outboundErrorHttpStatusCode;
	}
}
