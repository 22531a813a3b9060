/*
 * Holds the fallback values used when neither a property nor an annotation supplies a setting; the
 * annotations use them as attribute defaults, and the config classes and builders use them as
 * field initialisers.
 */
package com.drarenor.gateway.fuse.config;

public class DefaultConfig {
    /**
     * FuseInbound Default Value
     */
    public static final int MAX_WAIT_SEC = 5;
    public static final int LIMIT = 50;
    /**
     * Passed through unchanged into InboundConfig.resetNanoSec; none of these classes converts
     * units.
     */
    public static final long RESET_NANO_SEC = 500;

    /**
     * FuseOutbound Default Value
     */
    public static final int FAILURE_RATE = 50;
    public static final int OPEN_SEC = 60;
    public static final int HALF_OPEN_CALCULATE_SIZE = 10;
    public static final int CLOSE_CALCULATE_SIZE = 100;

    /**
     * Option Default Value
     */
    public static final boolean IS_IGNORE_UNASSIGNED_XRATELIMIT_HEADER = true;
    public static final boolean IS_XRATELIMIT_HEADER_ON = true;
    public static final boolean IS_COLLECT_METRICS = false;
    public static final boolean IS_AUTO_FUSE_HTTP_STATUS_CODE = true;
    /**
     * Standard HTTP status codes: 429 Too Many Requests and, below, 503 Service Unavailable.
     */
    public static final int INBOUND_ERROR_HTTP_STATUS_CODE = 429;
    public static final int OUTBOUND_ERROR_HTTP_STATUS_CODE = 503;
    /**
     * String forms of the option defaults, built once at class load with String.valueOf, for
     * example "true" and "429".
     */
    public static final String IS_IGNORE_UNASSIGNED_XRATELIMIT_HEADER_STRING = String.valueOf(IS_IGNORE_UNASSIGNED_XRATELIMIT_HEADER);
    public static final String IS_XRATELIMIT_HEADER_ON_STRING = String.valueOf(IS_XRATELIMIT_HEADER_ON);
    public static final String IS_COLLECT_METRICS_STRING = String.valueOf(IS_COLLECT_METRICS);
    public static final String IS_AUTO_FUSE_HTTP_STATUS_CODE_STRING = String.valueOf(IS_AUTO_FUSE_HTTP_STATUS_CODE);
    public static final String INBOUND_ERROR_HTTP_STATUS_CODE_STRING = String.valueOf(INBOUND_ERROR_HTTP_STATUS_CODE);
    public static final String OUTBOUND_ERROR_HTTP_STATUS_CODE_STRING = String.valueOf(OUTBOUND_ERROR_HTTP_STATUS_CODE);
}
