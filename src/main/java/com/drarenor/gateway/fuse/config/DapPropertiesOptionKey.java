/*
 * Returns fixed property names for global options under the fuse. prefix; unlike the inbound and
 * outbound name builders, these take no key. DefaultConfig holds a default of matching name for
 * each, such as 429 for inboundErrorHttpStatusCode.
 */
package com.drarenor.gateway.fuse.config;

public class DapPropertiesOptionKey {
    public static String isIgnoreUnassignedXRateLimitHeader() {
        return "fuse.isIgnoreUnassignedXRateLimitHeader";
    }

    public static String isXRateLimitHeaderOn() {
        return "fuse.isXRateLimitHeaderOn";
    }

    public static String isCollectMetrics() {
        return "fuse.isCollectMetrics";
    }

    public static String isAutoFuseHttpStatusCode() {
        return "fuse.isAutoFuseHttpStatusCode";
    }

    public static String inboundErrorHttpStatusCode() {
        return "fuse.inboundErrorHttpStatusCode";
    }

    public static String outboundErrorHttpStatusCode() {
        return "fuse.outboundErrorHttpStatusCode";
    }
}
