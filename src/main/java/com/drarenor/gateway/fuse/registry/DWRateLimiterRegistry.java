package com.drarenor.gateway.fuse.registry;

import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.internal.InMemoryRateLimiterRegistry;

/**
 * 限流器的註冊表: 以 key 保存 RateLimiter, 同一 key 共用同一個限流器 (resilience4j 的 in-memory 實作)
 */
public class DWRateLimiterRegistry extends InMemoryRateLimiterRegistry {

	/**
	 * defaultConfig applies to rateLimiter calls that pass no config of their own.
	 */
	public DWRateLimiterRegistry(RateLimiterConfig defaultConfig) {
		super(defaultConfig);
	}
}
