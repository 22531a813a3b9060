/*
 * Collects outbound settings, each accepted typed or as text, and copies them into a new
 * OutboundConfig on build. Settings that are never set keep the DefaultConfig values, and the
 * string setters do the parsing for every OutboundConfig.create path.
 */
package com.drarenor.gateway.fuse.config;

public class OutboundConfigBuilder {
    private String key = "";
    /**
     * Starts true, but every create path in OutboundConfig calls enable(String), so this initial
     * value matters only when the builder is used directly.
     */
    private boolean enable = true;
    private int failureRate = DefaultConfig.FAILURE_RATE;
    private int openSec = DefaultConfig.OPEN_SEC;
    private int halfOpenCalculateSize = DefaultConfig.HALF_OPEN_CALCULATE_SIZE;
    private int closeCalculateSize = DefaultConfig.CLOSE_CALCULATE_SIZE;

    public OutboundConfigBuilder(String key) {
        this.key = key;
    }

    public OutboundConfigBuilder enable(boolean enable) {
        this.enable = enable;
        return this;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case; "yes", "1", blank or null give
     * false.
     */
    public OutboundConfigBuilder enable(String enable) {
        this.enable = Boolean.valueOf(enable);
        return this;
    }

    public OutboundConfigBuilder failureRate(int failureRate) {
        this.failureRate = failureRate;
        return this;
    }

    /**
     * Integer.valueOf accepts only an optional sign followed by decimal digits; "50%", "" or null
     * throw NumberFormatException, and the field keeps its previous value.
     */
    public OutboundConfigBuilder failureRate(String failureRate) {
        this.failureRate = Integer.valueOf(failureRate);
        return this;
    }

    public OutboundConfigBuilder openSec(int openSec) {
        this.openSec = openSec;
        return this;
    }

    public OutboundConfigBuilder openSec(String openSec) {
        this.openSec = Integer.valueOf(openSec);
        return this;
    }

    public OutboundConfigBuilder halfOpenCalculateSize(int halfOpenCalculateSize) {
        this.halfOpenCalculateSize = halfOpenCalculateSize;
        return this;
    }

    public OutboundConfigBuilder halfOpenCalculateSize(String halfOpenCalculateSize) {
        this.halfOpenCalculateSize = Integer.valueOf(halfOpenCalculateSize);
        return this;
    }

    public OutboundConfigBuilder closeCalculateSize(int closeCalculateSize) {
        this.closeCalculateSize = closeCalculateSize;
        return this;
    }

    public OutboundConfigBuilder closeCalculateSize(String closeCalculateSize) {
        this.closeCalculateSize = Integer.valueOf(closeCalculateSize);
        return this;
    }

    /**
     * Copies the key, enable and the four numeric settings; the metrics flag, registry and circuit
     * breaker stay at OutboundConfig's defaults.
     */
    public OutboundConfig build() {
        OutboundConfig outboundConfig = new OutboundConfig(key);
        outboundConfig.setEnable(enable);
        outboundConfig.setFailureRate(failureRate);
        outboundConfig.setOpenSec(openSec);
        outboundConfig.setHalfOpenCalculateSize(halfOpenCalculateSize);
        outboundConfig.setCloseCalculateSize(closeCalculateSize);
        return outboundConfig;
    }
}
