/*
 * Holds the fuse settings, four flags for X-RateLimit headers, metrics and automatic status
 * mapping plus inbound and outbound error HTTP status codes, together with one process-wide
 * default instance. An instance gets its values from field initializers, from a string map that
 * falls back to DefaultConfig, or from setters, and each setter has a String overload that parses
 * the same way the map constructor does. The static default must be installed through
 * setDefaultOption before getDefaultOption is called, or the getter throws. toString renders every
 * setting as a JSON-like object whose values are all quoted strings.
 */
package com.drarenor.gateway.fuse.execute;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.gateway.fuse.config.DefaultConfig;

import java.util.Map;

public class DWFuseOption {
	/**
	 * Every placeholder sits inside quotes, so booleans and numbers come out as JSON strings; a
	 * status code of 503 renders as "503", not 503.
	 */
	private static final String TO_STRING_TEMPLATE = "{\"isIgnoreUnassignedXRateLimitHeader\":\"%b\",\"isXRateLimitHeaderOn\":\"%b\",\"isCollectMetrics\":\"%b\",\"isAutoFuseHttpStatusCode\":\"%b\",\"inboundErrorHttpStatusCode\":\"%d\",\"outboundErrorHttpStatusCode\":\"%d\"}";
	
	/**
	 * These initial values apply only to the no-argument constructor; the map constructor
	 * overwrites all six with parsed values or DefaultConfig string constants.
	 */
	private boolean isIgnoreUnassignedXRateLimitHeader = true;
	private boolean isXRateLimitHeaderOn = true;
	private boolean isCollectMetrics = false;
	private boolean isAutoFuseHttpStatusCode = true;
	private int inboundErrorHttpStatusCode = DefaultConfig.INBOUND_ERROR_HTTP_STATUS_CODE;
	private int outboundErrorHttpStatusCode = DefaultConfig.OUTBOUND_ERROR_HTTP_STATUS_CODE;
	
	//defaultOption for Global Usage
	private static DWFuseOption defaultOption;
	
	/**
	 * Replaces the shared default for every caller that reads it afterwards; passing null returns
	 * getDefaultOption to its throwing state.
	 */
	public static void setDefaultOption(DWFuseOption option) {
		defaultOption = option;
	}
	
	public static DWFuseOption getDefaultOption() {
		// Fails fast with DWRuntimeException instead of returning null when setDefaultOption has
		// not been called.
		if(defaultOption == null) {
			throw new DWRuntimeException("DWFuseOption defaultOption is not ready, please contact DAP for this issue.");
		}
		return defaultOption;
	}
	
	public DWFuseOption() {
		
	}
	
	/**
	 * Each key is looked up by its exact name, and a missing key falls back to a DefaultConfig
	 * string. Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1"
	 * become false. A non-numeric status code string, or a key mapped to null, makes
	 * Integer.valueOf throw NumberFormatException, and a null map throws NullPointerException.
	 */
	public DWFuseOption(Map<String, String> map) {
		isIgnoreUnassignedXRateLimitHeader = Boolean.valueOf(map.getOrDefault("isIgnoreUnassignedXRateLimitHeader", DefaultConfig.IS_IGNORE_UNASSIGNED_XRATELIMIT_HEADER_STRING));
		isXRateLimitHeaderOn = Boolean.valueOf(map.getOrDefault("isXRateLimitHeaderOn", DefaultConfig.IS_XRATELIMIT_HEADER_ON_STRING));
		isCollectMetrics = Boolean.valueOf(map.getOrDefault("isCollectMetrics", DefaultConfig.IS_COLLECT_METRICS_STRING));
		isAutoFuseHttpStatusCode = Boolean.valueOf(map.getOrDefault("isAutoFuseHttpStatusCode", DefaultConfig.IS_AUTO_FUSE_HTTP_STATUS_CODE_STRING));
		// The boxed Integer is unboxed into the int field, and " 503" with a space fails because
		// parsing accepts no whitespace.
		inboundErrorHttpStatusCode = Integer.valueOf(map.getOrDefault("inboundErrorHttpStatusCode", DefaultConfig.INBOUND_ERROR_HTTP_STATUS_CODE_STRING));
		outboundErrorHttpStatusCode = Integer.valueOf(map.getOrDefault("outboundErrorHttpStatusCode", DefaultConfig.OUTBOUND_ERROR_HTTP_STATUS_CODE_STRING));
	}	

	public boolean isIgnoreUnassignedXRateLimitHeader() {
		return isIgnoreUnassignedXRateLimitHeader;
	}

	public void setIgnoreUnassignedXRateLimitHeader(boolean isIgnoreUnassignedXRateLimitHeader) {
		this.isIgnoreUnassignedXRateLimitHeader = isIgnoreUnassignedXRateLimitHeader;
	}
	
	/**
	 * Like the other String overloads here, this uses Boolean.valueOf, so null or any text other
	 * than a case-insensitive "true" sets false.
	 */
	public void setIgnoreUnassignedXRateLimitHeader(String isIgnoreUnassignedXRateLimitHeader) {
		this.isIgnoreUnassignedXRateLimitHeader = Boolean.valueOf(isIgnoreUnassignedXRateLimitHeader);
	}

	public boolean isXRateLimitHeaderOn() {
		return isXRateLimitHeaderOn;
	}

	public void setXRateLimitHeaderOn(boolean isXRateLimitHeaderOn) {
		this.isXRateLimitHeaderOn = isXRateLimitHeaderOn;
	}
	
	public void setXRateLimitHeaderOn(String isXRateLimitHeaderOn) {
		this.isXRateLimitHeaderOn = Boolean.valueOf(isXRateLimitHeaderOn);
	}

	public boolean isCollectMetrics() {
		return isCollectMetrics;
	}

	public void setCollectMetrics(boolean isCollectMetrics) {
		this.isCollectMetrics = isCollectMetrics;
	}
	
	public void setCollectMetrics(String isCollectMetrics) {
		this.isCollectMetrics = Boolean.valueOf(isCollectMetrics);
	}

	public boolean isAutoFuseHttpStatusCode() {
		return isAutoFuseHttpStatusCode;
	}

	public void setAutoFuseHttpStatusCode(boolean isAutoFuseHttpStatusCode) {
		this.isAutoFuseHttpStatusCode = isAutoFuseHttpStatusCode;
	}
	
	public void setAutoFuseHttpStatusCode(String isAutoFuseHttpStatusCode) {
		this.isAutoFuseHttpStatusCode = Boolean.valueOf(isAutoFuseHttpStatusCode);
	}

	public int getInboundErrorHttpStatusCode() {
		return inboundErrorHttpStatusCode;
	}

	public void setInboundErrorHttpStatusCode(int inboundErrorHttpStatusCode) {
		this.inboundErrorHttpStatusCode = inboundErrorHttpStatusCode;
	}
	
	/**
	 * Null, blank or non-numeric text throws NumberFormatException before assignment, so the field
	 * keeps its old value.
	 */
	public void setInboundErrorHttpStatusCode(String inboundErrorHttpStatusCode) {
		this.inboundErrorHttpStatusCode = Integer.valueOf(inboundErrorHttpStatusCode);
	}

	public int getOutboundErrorHttpStatusCode() {
		return outboundErrorHttpStatusCode;
	}

	public void setOutboundErrorHttpStatusCode(int outboundErrorHttpStatusCode) {
		this.outboundErrorHttpStatusCode = outboundErrorHttpStatusCode;
	}
	
	public void setOutboundErrorHttpStatusCode(String outboundErrorHttpStatusCode) {
		this.outboundErrorHttpStatusCode = Integer.valueOf(outboundErrorHttpStatusCode);
	}

	@Override
	public String toString() {
		// The argument order must match the template's six placeholders: four %b, then two %d.
		String s = String.format(TO_STRING_TEMPLATE, isIgnoreUnassignedXRateLimitHeader, isXRateLimitHeaderOn, isCollectMetrics, 
				isAutoFuseHttpStatusCode, inboundErrorHttpStatusCode, outboundErrorHttpStatusCode);
		return s;		
	}
}
