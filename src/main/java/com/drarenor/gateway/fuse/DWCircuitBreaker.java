/*
 * Pairs a resilience4j circuit breaker with an enable flag; when the flag is false,
 * DWFuseDecorator leaves the runnable unwrapped but still returns this pair.
 */
package com.drarenor.gateway.fuse;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

public class DWCircuitBreaker {

	private CircuitBreaker circuitBreaker;
	private boolean enable = true;

	
	public DWCircuitBreaker(CircuitBreaker circuitBreaker, boolean enable) {
		this.circuitBreaker = circuitBreaker;
		this.enable = enable;
	}


	public CircuitBreaker getCircuitBreaker() {
		return circuitBreaker;
	}


	public boolean isEnable() {
		return enable;
	}

	
}
