/*
 * Holds one key's outbound circuit-breaker settings, together with the CircuitBreaker and
 * Prometheus CollectorRegistry that are set on it later. Three create overloads resolve the five
 * settings as text from Spring properties, each with its own fallback chain, and hand the strings
 * to OutboundConfigBuilder, which parses them and builds the object. None of them sets the metrics
 * flag, registry or breaker. The enable fallback differs by path: the annotation path falls back
 * to the annotation value (true unless stated), and the two property-only paths fall back to
 * "false".
 */
package com.drarenor.gateway.fuse.config;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.fuse.annotation.FuseOutbound;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.prometheus.client.CollectorRegistry;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public class OutboundConfig {
    /**
     * Every value, the numbers and the boolean included, is emitted as a quoted JSON string, for
     * example "openSec":"60".
     */
    private static final String TO_STRING_TEMPLATE = "{\"key\":\"%s\",\"enable\":\"%b\",\"failureRate\":\"%d\",\"openSec\":\"%d\",\"halfOpenCalculateSize\":\"%d\",\"closeCalculateSize\":\"%d\"}";

    private String key = "";
    private boolean enable = true;
    private int failureRate = DefaultConfig.FAILURE_RATE;
    private int openSec = DefaultConfig.OPEN_SEC;
    private int halfOpenCalculateSize = DefaultConfig.HALF_OPEN_CALCULATE_SIZE;
    private int closeCalculateSize = DefaultConfig.CLOSE_CALCULATE_SIZE;
    /**
     * Gates getCollectorRegistry; it starts false and no create overload changes it.
     */
    private boolean isCollectMetrics = DefaultConfig.IS_COLLECT_METRICS;

    /**
     * Both start null and are filled only through their setters.
     */
    private CollectorRegistry collectorRegistry = null;
    private CircuitBreaker circuitBreaker = null;

    public OutboundConfig(String key) {
        this.key = key;
    }

    public static OutboundConfig defaultConfig(String key) {
        return new OutboundConfig(key);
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

    public int getFailureRate() {
        return failureRate;
    }

    public void setFailureRate(int failureRate) {
        this.failureRate = failureRate;
    }

    public int getOpenSec() {
        return openSec;
    }

    public void setOpenSec(int openSec) {
        this.openSec = openSec;
    }

    public int getHalfOpenCalculateSize() {
        return halfOpenCalculateSize;
    }

    public void setHalfOpenCalculateSize(int halfOpenCalculateSize) {
        this.halfOpenCalculateSize = halfOpenCalculateSize;
    }

    public int getCloseCalculateSize() {
        return closeCalculateSize;
    }

    public void setCloseCalculateSize(int closeCalculateSize) {
        this.closeCalculateSize = closeCalculateSize;
    }

    /**
     * Returns null whenever metrics collection is off, even if a registry was set.
     */
    public CollectorRegistry getCollectorRegistry() {
        if (isCollectMetrics == false) {
            return null;
        }

        return collectorRegistry;
    }

    public void setCollectorRegistry(CollectorRegistry collectorRegistry) {
        this.collectorRegistry = collectorRegistry;
    }

    public CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }

    public void setCircuitBreaker(CircuitBreaker circuitBreaker) {
        this.circuitBreaker = circuitBreaker;
    }

    @Override
    public String toString() {
        String json = String.format(
                TO_STRING_TEMPLATE,
                key,
                enable,
                failureRate,
                openSec,
                halfOpenCalculateSize,
                closeCalculateSize);

        return json;
    }

    public boolean isCollectMetrics() {
        return isCollectMetrics;
    }

    public void setCollectMetrics(boolean isCollectMetrics) {
        this.isCollectMetrics = isCollectMetrics;
    }

    /**
     * Create OutboundConfig from properties firstly.
     * The priority of properties is DapPropertiesKey(head.tail) -> DapPropertiesKey(head) -> default value
     *
     * @param head head of key
     * @param tail tail of key
     * @return OutboundConfig
     */
    public static OutboundConfig create(String head, String tail) {
        // Joins head and tail with a dot, so head "pay" and tail "refund" give the key
        // "pay.refund" and property names such as fuse.pay.refund.outbound.openSec; this joined
        // key also becomes the config's key.
        final String parameterKey = head + "." + tail;
        Environment environment = SpringContextUtils.getEnvironment();

        final String enableKey = DapPropertiesOutboundKey.enable(parameterKey);
        final String failureRateKey = DapPropertiesOutboundKey.failureRate(parameterKey);
        final String openSecKey = DapPropertiesOutboundKey.openSec(parameterKey);
        final String halfOpenCalculateSizeKey = DapPropertiesOutboundKey.halfOpenCalculateSize(parameterKey);
        final String closeCalculateSizeKey = DapPropertiesOutboundKey.closeCalculateSize(parameterKey);

        // Read without defaults, so a missing value comes back null and the blank checks below can
        // tell it apart from a set one.
        String enable = environment.getProperty(enableKey);
        String failureRate = environment.getProperty(failureRateKey);
        String openSec = environment.getProperty(openSecKey);
        String halfOpenCalculateSize = environment.getProperty(halfOpenCalculateSizeKey);
        String closeCalculateSize = environment.getProperty(closeCalculateSizeKey);

        // Each setting falls back in order from the head.tail property to the head property to the
        // default. StringUtils.isBlank treats null, empty and whitespace-only values as missing,
        // so an empty fuse.pay.refund.outbound.enable falls through to fuse.pay.outbound.enable;
        // if that is absent too, enable becomes "false".
        if (StringUtils.isBlank(enable)) {
            enable = environment.getProperty(
                    DapPropertiesOutboundKey.enable(head),
                    "false");
        }

        // For example, with no tail-level value and fuse.pay.outbound.failureRate=30 the result is
        // 30; with neither set, it is 50 from DefaultConfig.
        if (StringUtils.isBlank(failureRate)) {
            failureRate = environment.getProperty(
                    DapPropertiesOutboundKey.failureRate(head),
                    String.valueOf(DefaultConfig.FAILURE_RATE));
        }

        // The head-level value is not checked for blanks: an empty fuse.pay.outbound.openSec
        // reaches the builder as "", and Integer.valueOf throws NumberFormatException.
        if (StringUtils.isBlank(openSec)) {
            openSec = environment.getProperty(
                    DapPropertiesOutboundKey.openSec(head),
                    String.valueOf(DefaultConfig.OPEN_SEC));
        }

        // The calculate sizes follow the same two-level chain; for example, if only the head sets
        // halfOpenCalculateSize=5, every tail under that head gets 5 unless it sets its own value.
        if (StringUtils.isBlank(halfOpenCalculateSize)) {
            halfOpenCalculateSize = environment.getProperty(
                    DapPropertiesOutboundKey.halfOpenCalculateSize(head),
                    String.valueOf(DefaultConfig.HALF_OPEN_CALCULATE_SIZE));
        }

        if (StringUtils.isBlank(closeCalculateSize)) {
            closeCalculateSize = environment.getProperty(
                    DapPropertiesOutboundKey.closeCalculateSize(head),
                    String.valueOf(DefaultConfig.CLOSE_CALCULATE_SIZE));
        }

        // All five values are non-null here; the builder parses them, so a malformed number throws
        // NumberFormatException out of create.
        OutboundConfig outboundConfig = new OutboundConfigBuilder(parameterKey)
                .enable(enable)
                .failureRate(failureRate)
                .openSec(openSec)
                .halfOpenCalculateSize(halfOpenCalculateSize)
                .closeCalculateSize(closeCalculateSize)
                .build();

        return outboundConfig;
    }

    /**
     * Create OutboundConfig from properties, falling back to default values.
     *
     * @param key key of properties
     * @return OutboundConfig
     */
    public static OutboundConfig create(String key) {
        // Single-level lookup: each setting comes from fuse.<key>.outbound.* or, if that property
        // is absent, from DefaultConfig. Unlike create(head, tail), a property that is present but
        // blank is used as it is, so a blank number throws NumberFormatException and a blank
        // enable becomes false.
        Environment environment = SpringContextUtils.getEnvironment();

        final String enableKey = DapPropertiesOutboundKey.enable(key);
        final String failureRateKey = DapPropertiesOutboundKey.failureRate(key);
        final String openSecKey = DapPropertiesOutboundKey.openSec(key);
        final String halfOpenCalculateSizeKey = DapPropertiesOutboundKey.halfOpenCalculateSize(key);
        final String closeCalculateSizeKey = DapPropertiesOutboundKey.closeCalculateSize(key);

        // This "false" default differs from the builder's and the annotation's default of true, so
        // a key with no properties builds a disabled config.
        String enable = environment.getProperty(enableKey, "false");
        String failureRate = environment.getProperty(failureRateKey, String.valueOf(DefaultConfig.FAILURE_RATE));
        String openSec = environment.getProperty(openSecKey, String.valueOf(DefaultConfig.OPEN_SEC));
        String halfOpenCalculateSize = environment.getProperty(
                halfOpenCalculateSizeKey,
                String.valueOf(DefaultConfig.HALF_OPEN_CALCULATE_SIZE));
        String closeCalculateSize = environment.getProperty(
                closeCalculateSizeKey,
                String.valueOf(DefaultConfig.CLOSE_CALCULATE_SIZE));

        OutboundConfig outboundConfig = new OutboundConfigBuilder(key)
                .enable(enable)
                .failureRate(failureRate)
                .openSec(openSec)
                .halfOpenCalculateSize(halfOpenCalculateSize)
                .closeCalculateSize(closeCalculateSize)
                .build();

        return outboundConfig;
    }

    /**
     * Create OutboundConfig from annotation and get value from properties firstly.
     * The priority of properties is DapPropertiesKey -> annotation -> DefaultConfig
     *
     * @param fuseOutbound annotation for outbound
     * @return OutboundConfig
     */
    public static OutboundConfig create(FuseOutbound fuseOutbound) {
        // Each property overrides the matching annotation attribute; an absent property falls back
        // to the annotation value, which itself defaults to DefaultConfig.
        Environment environment = SpringContextUtils.getEnvironment();

        final String parameterKey = fuseOutbound.key();
        final String enableKey = DapPropertiesOutboundKey.enable(parameterKey);
        final String failureRateKey = DapPropertiesOutboundKey.failureRate(parameterKey);
        final String openSecKey = DapPropertiesOutboundKey.openSec(parameterKey);
        final String halfOpenCalculateSizeKey = DapPropertiesOutboundKey.halfOpenCalculateSize(parameterKey);
        final String closeCalculateSizeKey = DapPropertiesOutboundKey.closeCalculateSize(parameterKey);

        // For example, @FuseOutbound(key = "pay") with no properties yields enable true,
        // failureRate 50, openSec 60, halfOpenCalculateSize 10 and closeCalculateSize 100; adding
        // fuse.pay.outbound.enable=false turns it off.
        final String enable = environment.getProperty(enableKey, String.valueOf(fuseOutbound.enable()));
        final String failureRate = environment.getProperty(
                failureRateKey,
                String.valueOf(fuseOutbound.failureRate()));
        final String openSec = environment.getProperty(openSecKey, String.valueOf(fuseOutbound.openSec()));
        final String halfOpenCalculateSize = environment.getProperty(
                halfOpenCalculateSizeKey,
                String.valueOf(fuseOutbound.halfOpenCalculateSize()));
        final String closeCalculateSize = environment.getProperty(
                closeCalculateSizeKey,
                String.valueOf(fuseOutbound.closeCalculateSize()));

        // The annotation key is used unchanged as both the property prefix and the config's key,
        // with no head/tail split.
        OutboundConfig outboundConfig = new OutboundConfigBuilder(parameterKey)
                .enable(enable)
                .failureRate(failureRate)
                .openSec(openSec)
                .halfOpenCalculateSize(halfOpenCalculateSize)
                .closeCalculateSize(closeCalculateSize)
                .build();

        return outboundConfig;
    }
}
