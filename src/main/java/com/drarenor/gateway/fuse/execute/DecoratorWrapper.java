/*
 * Pairs a task Runnable with an optional rate limiter and circuit breaker. Each two-argument
 * constructor leaves the other decorator null, so callers of either getter must handle null.
 */
package com.drarenor.gateway.fuse.execute;

import com.drarenor.gateway.fuse.DWCircuitBreaker;
import com.drarenor.gateway.fuse.DWRateLimiter;

public class DecoratorWrapper {
	private Runnable runnable;
	private DWRateLimiter rateLimiter;
	private DWCircuitBreaker circuitBreaker;
	
	public DecoratorWrapper(Runnable runnable, DWRateLimiter rateLimiter) {
		this(runnable, rateLimiter, null);
	}

	public DecoratorWrapper(Runnable runnable, DWCircuitBreaker circuitBreaker) {
		this(runnable, null, circuitBreaker);
	}

	/**
	 * No argument is checked, so any of the three may be null.
	 */
	public DecoratorWrapper(Runnable runnable, DWRateLimiter rateLimiter, DWCircuitBreaker circuitBreaker) {
		this.runnable = runnable;		
		this.rateLimiter = rateLimiter;
		this.circuitBreaker = circuitBreaker;
	}

	public Runnable getRunnable() {
		return runnable;
	}

	public DWRateLimiter getDWRateLimiter() {
		return rateLimiter;
	}

	public DWCircuitBreaker getDWCircuitBreaker() {
		return circuitBreaker;
	}	
	
}
