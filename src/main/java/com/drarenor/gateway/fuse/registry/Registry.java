/*
 * Keeps one circuit breaker registry and one rate limiter registry for the whole process, both
 * built from library defaults, and returns these same instances to every caller. The overloads
 * that take a Prometheus CollectorRegistry also register a metrics collector for the matching
 * registry before returning it.
 */
package com.drarenor.gateway.fuse.registry;

import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.prometheus.collectors.CircuitBreakerMetricsCollector;
import io.github.resilience4j.prometheus.collectors.RateLimiterMetricsCollector;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.prometheus.client.CollectorRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Registry {
	private static Log log = LogFactory.getLog(Registry.class);
	/**
	 * Created once when the class loads, so all circuit breakers obtained through any getter come
	 * from this one registry.
	 */
	private static CircuitBreakerRegistry fuseRegistry = new DWCircuitBreakerRegistry(CircuitBreakerConfig.ofDefaults());
	private static RateLimiterRegistry rateRegistry = new DWRateLimiterRegistry(RateLimiterConfig.ofDefaults());

	public static CircuitBreakerRegistry getCircuitBreakerRegistry() {
		return fuseRegistry;
	}

	public static RateLimiterRegistry getRateLimiterRegistry() {
		return rateRegistry;
	}
	
	public static CircuitBreakerRegistry getCircuitBreakerRegistry(CollectorRegistry collectorRegistry) {
		try {
			// Any exception here, including one from a null collectorRegistry, is caught and only
			// logged at debug level, so the caller still gets the registry.
			collectorRegistry.register(CircuitBreakerMetricsCollector.ofCircuitBreakerRegistry(fuseRegistry));
		} catch (Exception e) {
			// Renders the stack trace into a string so it can be logged with the message.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String stackTrace = sw.toString();
			log.debug("[Registry] " + e.getMessage());
			log.debug("[Registry] " + stackTrace);
		}
		return fuseRegistry;
	}
	
	public static RateLimiterRegistry getRateLimiterRegistry(CollectorRegistry collectorRegistry) {
		try {
			// Same handling as the circuit breaker overload.
			collectorRegistry.register(RateLimiterMetricsCollector.ofRateLimiterRegistry(rateRegistry));
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String stackTrace = sw.toString();
			log.debug("[Registry] " + e.getMessage());
			log.debug("[Registry] " + stackTrace);
		}
		return rateRegistry;
	}
}
