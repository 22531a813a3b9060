/*
 * Pairs a resilience4j rate limiter with an enable flag that decides whether DWFuseDecorator
 * actually wraps a runnable with it.
 */
package com.drarenor.gateway.fuse;

import io.github.resilience4j.ratelimiter.RateLimiter;

public class DWRateLimiter {
	
	private RateLimiter rateLimiter;
	private boolean enable = true;

	public DWRateLimiter(RateLimiter rateLimiter, boolean enable) {
		this.rateLimiter = rateLimiter;
		this.enable = enable;
	}
	
	public RateLimiter getRateLimiter() {
		return rateLimiter;
	}
	
	public boolean isEnable() {
		return enable;
	}
		

}
