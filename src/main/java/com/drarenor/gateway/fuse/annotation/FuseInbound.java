/*
 * Runtime method annotation carrying inbound rate-limit settings for one key; InboundConfig.create
 * reads it, and any property fuse.<key>.inbound.<attribute> overrides the matching attribute.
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
public @interface FuseInbound {
    /**
     * Required; used unchanged both in the property names and as the InboundConfig key.
     */
    String key();

    boolean enable() default true;

    int maxWaitSec() default DefaultConfig.MAX_WAIT_SEC;

    int limit() default DefaultConfig.LIMIT;

    long resetNanoSec() default DefaultConfig.RESET_NANO_SEC;
}
