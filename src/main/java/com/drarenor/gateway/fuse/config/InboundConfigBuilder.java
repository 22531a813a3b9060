/*
 * Collects inbound settings, each given typed or as text, and copies them into a new InboundConfig
 * on build; settings that are never set keep the DefaultConfig values.
 */
package com.drarenor.gateway.fuse.config;

public class InboundConfigBuilder {
    private String key = "";
    private boolean enable = true;
    private int maxWaitSec = DefaultConfig.MAX_WAIT_SEC;
    private int limit = DefaultConfig.LIMIT;
    private long resetNanoSec = DefaultConfig.RESET_NANO_SEC;

    public InboundConfigBuilder(String key) {
        this.key = key;
    }

    public InboundConfigBuilder enable(boolean enable) {
        this.enable = enable;
        return this;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case; null, blank or any other text gives
     * false.
     */
    public InboundConfigBuilder enable(String enable) {
        this.enable = Boolean.valueOf(enable);
        return this;
    }

    public InboundConfigBuilder maxWaitSec(int maxWaitSec) {
        this.maxWaitSec = maxWaitSec;
        return this;
    }

    /**
     * Integer.valueOf throws NumberFormatException for null, blank or non-numeric text, and the
     * field keeps its earlier value.
     */
    public InboundConfigBuilder maxWaitSec(String maxWaitSec) {
        this.maxWaitSec = Integer.valueOf(maxWaitSec);
        return this;
    }

    public InboundConfigBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    public InboundConfigBuilder limit(String limit) {
        this.limit = Integer.valueOf(limit);
        return this;
    }

    public InboundConfigBuilder resetNanoSec(long resetNanoSec) {
        this.resetNanoSec = resetNanoSec;
        return this;
    }

    public InboundConfigBuilder resetNanoSec(String resetNanoSec) {
        this.resetNanoSec = Long.valueOf(resetNanoSec);
        return this;
    }

    /**
     * Copies only key, enable, maxWaitSec, limit and resetNanoSec; the metrics flag, registry and
     * rate limiter stay at InboundConfig's defaults.
     */
    public InboundConfig build() {
        InboundConfig inboundConfig = new InboundConfig(key);
        inboundConfig.setEnable(enable);
        inboundConfig.setMaxWaitSec(maxWaitSec);
        inboundConfig.setLimit(limit);
        inboundConfig.setResetNanoSec(resetNanoSec);
        return inboundConfig;
    }
}
