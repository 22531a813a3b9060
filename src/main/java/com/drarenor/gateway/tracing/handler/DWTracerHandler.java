/*
 * Returns the tracer of the injected Tracing on each call, so every caller uses that instance's
 * tracer.
 */
package com.drarenor.gateway.tracing.handler;

import brave.Tracer;
import brave.Tracing;

/**
 * 由 Tracing 取得用来建立 span 的 Tracer
 */
public class DWTracerHandler {

    private final Tracing tracing;

    public DWTracerHandler(Tracing tracing) {
        this.tracing = tracing;
    }

    public Tracer getTracer() {
        return tracing.tracer();
    }
}
