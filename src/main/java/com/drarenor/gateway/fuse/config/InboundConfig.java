/*
 * Holds one key's inbound rate-limit settings, together with the RateLimiter and Prometheus
 * CollectorRegistry that are set on it later. create resolves each setting from Spring properties,
 * then from the FuseInbound annotation, and passes the resulting strings to InboundConfigBuilder,
 * which parses them. The built object has only the key and the four settings filled; the metrics
 * flag, registry and limiter stay at their defaults until their setters are called.
 */
package com.drarenor.gateway.fuse.config;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.fuse.annotation.FuseInbound;

import io.github.resilience4j.ratelimiter.RateLimiter;
import io.prometheus.client.CollectorRegistry;

import org.springframework.core.env.Environment;

public class InboundConfig {
    /**
     * Every value, the numbers and the boolean included, is emitted as a quoted JSON string, for
     * example "limit":"50".
     */
    private static final String TO_STRING_TEMPLATE = "{\"key\":\"%s\",\"enable\":\"%b\",\"maxWaitSec\":\"%d\",\"limit\":\"%d\",\"resetNanoSec\":\"%d\"}";

    private String key = "";
    private boolean enable = true;
    private int maxWaitSec = DefaultConfig.MAX_WAIT_SEC;
    private int limit = DefaultConfig.LIMIT;
    private long resetNanoSec = DefaultConfig.RESET_NANO_SEC;
    /**
     * Gates getCollectorRegistry; it is off by default, and neither create nor the builder sets
     * it.
     */
    private boolean isCollectMetrics = DefaultConfig.IS_COLLECT_METRICS;

    /**
     * Both start null and are filled only through their setters.
     */
    private CollectorRegistry collectorRegistry = null;
    private RateLimiter rateLimiter = null;

    public InboundConfig(String key) {
        this.key = key;
    }

    public static InboundConfig defaultConfig(String key) {
        return new InboundConfig(key);
    }

    public String getKey() {
        return key;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getMaxWaitSec() {
        return maxWaitSec;
    }

    public void setMaxWaitSec(int maxWaitSec) {
        this.maxWaitSec = maxWaitSec;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public long getResetNanoSec() {
        return resetNanoSec;
    }

    public void setResetNanoSec(long resetNanoSec) {
        this.resetNanoSec = resetNanoSec;
    }

    public CollectorRegistry getCollectorRegistry() {
        // Returns null whenever metrics collection is off, even if a registry was set, so callers
        // get null until setCollectMetrics(true) is called.
        if (isCollectMetrics == false) {
            return null;
        }

        return collectorRegistry;
    }

    public void setCollectorRegistry(CollectorRegistry collectorRegistry) {
        this.collectorRegistry = collectorRegistry;
    }

    public RateLimiter getRateLimiter() {
        return rateLimiter;
    }

    public void setRateLimiter(RateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }

    @Override
    public String toString() {
        String json = String.format(
                TO_STRING_TEMPLATE,
                key,
                enable,
                maxWaitSec,
                limit,
                resetNanoSec);
        return json;
    }

    public boolean isCollectMetrics() {
        return isCollectMetrics;
    }

    public void setCollectMetrics(boolean isCollectMetrics) {
        this.isCollectMetrics = isCollectMetrics;
    }

    /**
     * Create InboundConfig from annotation and get value from properties firstly.
     * The priority of properties is DapPropertiesKey -> annotation -> DefaultConfig
     *
     * @param fuseInbound annotation for inbound
     * @return InboundConfig
     */
    public static InboundConfig create(FuseInbound fuseInbound) {
        // Properties come from the Environment returned by SpringContextUtils, and the annotation
        // key is used unchanged both in the property names and as the config's key.
        Environment environment = SpringContextUtils.getEnvironment();

        final String parameterKey = fuseInbound.key();
        final String enableKey = DapPropertiesInboundKey.enable(parameterKey);
        final String maxWaitSecKey = DapPropertiesInboundKey.maxWaitSec(parameterKey);
        final String limitKey = DapPropertiesInboundKey.limit(parameterKey);
        final String resetNanoSecKey = DapPropertiesInboundKey.resetNanoSec(parameterKey);

        // Each lookup returns the property when it is present and otherwise the annotation value
        // as text; for example, limit = 50 on the annotation with fuse.api.inbound.limit=100 gives
        // 100.
        final String enable = environment.getProperty(enableKey, String.valueOf(fuseInbound.enable()));
        final String maxWaitSec = environment.getProperty(maxWaitSecKey, String.valueOf(fuseInbound.maxWaitSec()));
        final String limit = environment.getProperty(limitKey, String.valueOf(fuseInbound.limit()));
        final String resetNanoSec = environment.getProperty(resetNanoSecKey, String.valueOf(fuseInbound.resetNanoSec()));

        // The builder parses the strings: a malformed number throws NumberFormatException out of
        // create, and any enable text other than "true" (in any case) yields false.
        InboundConfig inboundConfig = new InboundConfigBuilder(parameterKey)
                .enable(enable)
                .maxWaitSec(maxWaitSec)
                .limit(limit)
                .resetNanoSec(resetNanoSec)
                .build();

        return inboundConfig;
    }
}
