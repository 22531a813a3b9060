/*
 * Runtime method annotation carrying outbound circuit-breaker settings for one key;
 * OutboundConfig.create(FuseOutbound) reads it, and any property fuse.<key>.outbound.<attribute>
 * overrides the matching attribute.
 */
package com.drarenor.gateway.fuse.annotation;

import com.drarenor.gateway.fuse.config.DefaultConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FuseOutbound {
    String key();

    /**
     * Defaults to true here, whereas the property-only create paths in OutboundConfig fall back to
     * false.
     */
    boolean enable() default true;

    int failureRate() default DefaultConfig.FAILURE_RATE;

    int openSec() default DefaultConfig.OPEN_SEC;

    int halfOpenCalculateSize() default DefaultConfig.HALF_OPEN_CALCULATE_SIZE;

    int closeCalculateSize() default DefaultConfig.CLOSE_CALCULATE_SIZE;
}
