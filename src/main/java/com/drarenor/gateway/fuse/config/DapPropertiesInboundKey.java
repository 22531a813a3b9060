/*
 * Builds the inbound property names read by InboundConfig.create; for key "api", limit returns
 * "fuse.api.inbound.limit". The key is inserted unchanged, so a dotted key adds more path
 * segments.
 */
package com.drarenor.gateway.fuse.config;

public class DapPropertiesInboundKey {
    public static String enable(String key) {
        return "fuse." + key + ".inbound.enable";
    }

    public static String maxWaitSec(String key) {
        return "fuse." + key + ".inbound.maxWaitSec";
    }

    public static String limit(String key) {
        return "fuse." + key + ".inbound.limit";
    }

    public static String resetNanoSec(String key) {
        return "fuse." + key + ".inbound.resetNanoSec";
    }
}
