/*
 * Builds resilience4j guards from gateway configs and wraps a runnable with them, returning the
 * wrapped runnable together with the guard objects in a DecoratorWrapper. An inbound config
 * becomes a rate limiter and an outbound config becomes a circuit breaker. Each guard is fetched
 * by key from a registry, and which registry is used depends on whether the config carries a
 * Prometheus collector registry. The guard is built even when its config is disabled; the enable
 * flag only decides whether the runnable gets wrapped. The combined form puts the breaker
 * innermost and the limiter outermost, so the limiter is consulted first.
 */
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.exception.DWFuseBusinessException;
import com.drarenor.gateway.fuse.execute.DecoratorWrapper;
import com.drarenor.gateway.fuse.registry.Registry;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.prometheus.client.CollectorRegistry;

import java.time.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWFuseDecorator {

	private static Log log = LogFactory.getLog(DWFuseDecorator.class);
	
	public static DecoratorWrapper get(Runnable runnable, InboundConfig inboundConfig) {
		
		DWRateLimiter dwRateLimiter = getDWRateLimiter(inboundConfig);
		
		// A disabled limiter still travels in the wrapper so callers can read it, but the runnable
		// then runs without any permit check.
		if(!dwRateLimiter.isEnable()) {
			DecoratorWrapper decoratorWrapper = new DecoratorWrapper(runnable, dwRateLimiter);
			return decoratorWrapper; 
		}
		
		RateLimiter rateLimiter = dwRateLimiter.getRateLimiter();
		// The decorated runnable acquires a permit before each run and throws RequestNotPermitted
		// if none frees up within the configured timeout.
		Runnable decorateRunnable = RateLimiter.decorateRunnable(rateLimiter, runnable);
		DecoratorWrapper decoratorWrapper = new DecoratorWrapper(decorateRunnable, dwRateLimiter);
		return decoratorWrapper; 
	}
	
	
	public static DecoratorWrapper get(Runnable runnable, OutboundConfig outboundConfig) {
		
		DWCircuitBreaker dwCircuitBreaker = getDWCircuitBreaker(outboundConfig);
		
		if(!dwCircuitBreaker.isEnable()) {
			DecoratorWrapper decoratorWrapper = new DecoratorWrapper(runnable, dwCircuitBreaker);
			return decoratorWrapper; 
		}		
		
		CircuitBreaker circuitBreaker = dwCircuitBreaker.getCircuitBreaker();		
		// While the breaker refuses calls, the decorated runnable throws CallNotPermittedException
		// without running; otherwise it records the run as a success or a failure.
		Runnable decorateRunnable = CircuitBreaker.decorateRunnable(circuitBreaker, runnable);
		DecoratorWrapper decoratorWrapper = new DecoratorWrapper(decorateRunnable, dwCircuitBreaker);
		return decoratorWrapper; 		
	}		
	
	
	public static DecoratorWrapper get(Runnable runnable, InboundConfig inboundConfig, OutboundConfig outboundConfig) {
				
		// The breaker wraps first so that the limiter wraps it; a call the limiter rejects never
		// reaches the breaker or counts toward its failure rate.
		DecoratorWrapper circuitBreakerDecoratorWrapper = get(runnable, outboundConfig);
		Runnable circuitBreakerDecorateRunnable = circuitBreakerDecoratorWrapper.getRunnable();
		
		DecoratorWrapper rateLimiterDecoratorWrapper = get(circuitBreakerDecorateRunnable, inboundConfig);
		Runnable decorateRunnable = rateLimiterDecoratorWrapper.getRunnable();
		
		DWRateLimiter dwRateLimiter = rateLimiterDecoratorWrapper.getDWRateLimiter();
		
		DWCircuitBreaker dwCircuitBreaker = circuitBreakerDecoratorWrapper.getDWCircuitBreaker();
		
		DecoratorWrapper decoratorWrapper = new DecoratorWrapper(decorateRunnable, dwRateLimiter, dwCircuitBreaker);
		
		return decoratorWrapper; 		
	}	

	
	private static DWRateLimiter getDWRateLimiter(InboundConfig inboundConfig) {
		
		CollectorRegistry collectorRegistry = inboundConfig.getCollectorRegistry();			
		
		String key = inboundConfig.getKey();
		int maxWaitSec = inboundConfig.getMaxWaitSec();
		int limit = inboundConfig.getLimit();
		long resetNanoSec = inboundConfig.getResetNanoSec();
		
		RateLimiterRegistry rateLimiterRegistry = null;
		if(collectorRegistry == null) {
			rateLimiterRegistry = Registry.getRateLimiterRegistry();
		}else {
			rateLimiterRegistry = Registry.getRateLimiterRegistry(collectorRegistry);
		}
		
		RateLimiterConfig.Builder builder = RateLimiterConfig.custom();
		// Example: resetNanoSec 1000000000, limit 10 and maxWaitSec 0 allow ten runs per second
		// and reject the eleventh at once instead of waiting.
		builder.limitRefreshPeriod(Duration.ofNanos(resetNanoSec))//設定計算限流時間，多少時間內多少流量
			   .limitForPeriod(limit)//設定限流流量
			   .timeoutDuration(Duration.ofSeconds(maxWaitSec));//允許等候時間
		
		RateLimiterConfig config = builder.build();
		// If the registry already holds a limiter under this key, resilience4j returns that one
		// and ignores this config, so changed settings for an existing key do not take effect.
		RateLimiter rateLimiter = rateLimiterRegistry.rateLimiter(key, config);
		
		DWRateLimiter dwRateLimiter = new DWRateLimiter(rateLimiter, inboundConfig.isEnable());
		
		log.debug("[InboundConfig] "+inboundConfig);
		
		return dwRateLimiter;
		
	}
	
	
	private static DWCircuitBreaker getDWCircuitBreaker(OutboundConfig outboundConfig) {
		
		CollectorRegistry collectorRegistry = outboundConfig.getCollectorRegistry();		
		
		String key = outboundConfig.getKey();
		int failureRate = outboundConfig.getFailureRate();
		int openSec = outboundConfig.getOpenSec();
		int halfOpenCalculateSize = outboundConfig.getHalfOpenCalculateSize();
		int closeCalculateSize = outboundConfig.getCloseCalculateSize();
		
		CircuitBreakerRegistry circuitBreakerRegistry = null;
		if(collectorRegistry == null) {
			circuitBreakerRegistry = Registry.getCircuitBreakerRegistry();
		}else {
			circuitBreakerRegistry = Registry.getCircuitBreakerRegistry(collectorRegistry);
		}
		
		CircuitBreakerConfig.Builder builder = CircuitBreakerConfig.custom();
		// failureRate is a percentage, and DWFuseBusinessException counts as neither a success nor
		// a failure; with closeCalculateSize 10 and failureRate 50, the breaker opens once 5 of
		// the last 10 recorded calls fail, and no rate is judged before 10 calls are recorded,
		// because the minimum call count equals the window size.
		builder.failureRateThreshold(failureRate)//failureRate 已失敗率來看熔斷器是開啟還是關閉
			   .waitDurationInOpenState(Duration.ofSeconds(openSec))//熔斷器開啟的時間
			   .permittedNumberOfCallsInHalfOpenState(halfOpenCalculateSize)//半開呼叫後會試看看之後決定是關還是開啟
			   .slidingWindow(closeCalculateSize, closeCalculateSize, CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)//以多少個運算來計算失敗率是否達到門檻值
			   .ignoreExceptions(DWFuseBusinessException.class)//不把商務需要熔斷的列入計算範圍
			   ;
		
		CircuitBreakerConfig config = builder.build();
		// The lookup by key works as it does for limiters: an existing breaker keeps the settings
		// it was created with.
		CircuitBreaker circuitBreaker = circuitBreakerRegistry.circuitBreaker(key, config);	
		
		DWCircuitBreaker dwCircuitBreaker = new DWCircuitBreaker(circuitBreaker, outboundConfig.isEnable());
		
		log.debug("[OutboundConfig] "+outboundConfig);
		
		return dwCircuitBreaker;
	}			

}
