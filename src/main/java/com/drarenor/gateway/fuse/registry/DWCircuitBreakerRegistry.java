/*
 * Implements CircuitBreakerRegistry by forwarding every method unchanged to one
 * InMemoryCircuitBreakerRegistry built from the given default config. Breakers, named
 * configurations, tags and the event publisher all live in that inner registry. This class adds no
 * state or behaviour of its own, so it can stand wherever the resilience4j interface is expected.
 */
package com.drarenor.gateway.fuse.registry;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.circuitbreaker.internal.InMemoryCircuitBreakerRegistry;
import io.vavr.collection.Map;
import io.vavr.collection.Seq;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * 熔斷器的註冊表: 以 key 保存 CircuitBreaker, 同一 key 共用同一個熔斷器.
 * resilience4j 的 in-memory 實作為 final, 故委派給它.
 */
public class DWCircuitBreakerRegistry implements CircuitBreakerRegistry {

	/**
	 * The only state; created once in the constructor and never replaced.
	 */
	private final CircuitBreakerRegistry registry;

	public DWCircuitBreakerRegistry(CircuitBreakerConfig defaultConfig) {
		// The default config applies to breakers created by name alone; configurations added later
		// through addConfiguration are looked up by configName.
		this.registry = new InMemoryCircuitBreakerRegistry(defaultConfig);
	}

	@Override
	public Seq<CircuitBreaker> getAllCircuitBreakers() {
		return registry.getAllCircuitBreakers();
	}

	@Override
	public CircuitBreaker circuitBreaker(String name) {
		// Returns the existing breaker for this name or creates one with the default config, so
		// repeated calls share one breaker.
		return registry.circuitBreaker(name);
	}

	@Override
	public CircuitBreaker circuitBreaker(String name, Map<String, String> tags) {
		return registry.circuitBreaker(name, tags);
	}

	@Override
	public CircuitBreaker circuitBreaker(String name, CircuitBreakerConfig config) {
		// If a breaker with this name already exists, that breaker is returned and the given
		// config is not applied to it.
		return registry.circuitBreaker(name, config);
	}

	@Override
	public CircuitBreaker circuitBreaker(String name, CircuitBreakerConfig config, Map<String, String> tags) {
		return registry.circuitBreaker(name, config, tags);
	}

	@Override
	public CircuitBreaker circuitBreaker(String name, String configName) {
		// configName must have been added through addConfiguration first; otherwise resilience4j
		// throws ConfigurationNotFoundException.
		return registry.circuitBreaker(name, configName);
	}

	@Override
	public CircuitBreaker circuitBreaker(String name, String configName, Map<String, String> tags) {
		return registry.circuitBreaker(name, configName, tags);
	}

	@Override
	public CircuitBreaker circuitBreaker(String name, Supplier<CircuitBreakerConfig> configSupplier) {
		return registry.circuitBreaker(name, configSupplier);
	}

	@Override
	public CircuitBreaker circuitBreaker(String name, Supplier<CircuitBreakerConfig> configSupplier, Map<String, String> tags) {
		return registry.circuitBreaker(name, configSupplier, tags);
	}

	@Override
	public void addConfiguration(String configName, CircuitBreakerConfig config) {
		registry.addConfiguration(configName, config);
	}

	@Override
	public Optional<CircuitBreaker> find(String name) {
		return registry.find(name);
	}

	@Override
	public Optional<CircuitBreaker> remove(String name) {
		return registry.remove(name);
	}

	@Override
	public Optional<CircuitBreaker> replace(String name, CircuitBreaker newEntry) {
		return registry.replace(name, newEntry);
	}

	@Override
	public Optional<CircuitBreakerConfig> getConfiguration(String configName) {
		return registry.getConfiguration(configName);
	}

	@Override
	public CircuitBreakerConfig getDefaultConfig() {
		return registry.getDefaultConfig();
	}

	@Override
	public Map<String, String> getTags() {
		return registry.getTags();
	}

	@Override
	public EventPublisher<CircuitBreaker> getEventPublisher() {
		return registry.getEventPublisher();
	}
}
