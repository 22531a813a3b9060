/*
 * Builds the outbound property names read by OutboundConfig.create; for key "pay", openSec returns
 * "fuse.pay.outbound.openSec". OutboundConfig passes both a joined "head.tail" key and the bare
 * head, giving names such as fuse.pay.refund.outbound.openSec and fuse.pay.outbound.openSec.
 */
package com.drarenor.gateway.fuse.config;

public class DapPropertiesOutboundKey {
    public static String enable(String key) {
        return "fuse." + key + ".outbound.enable";
    }

    public static String failureRate(String key) {
        return "fuse." + key + ".outbound.failureRate";
    }

    public static String openSec(String key) {
        return "fuse." + key + ".outbound.openSec";
    }

    public static String halfOpenCalculateSize(String key) {
        return "fuse." + key + ".outbound.halfOpenCalculateSize";
    }

    public static String closeCalculateSize(String key) {
        return "fuse." + key + ".outbound.closeCalculateSize";
    }
}
