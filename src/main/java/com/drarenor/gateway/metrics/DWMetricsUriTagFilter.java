/*
 * Micrometer filter that sets the uri tag of http.server.requests meters to the request URI held
 * by the current DWServiceContext. When no URI can be read, it returns the meter id unchanged.
 */
package com.drarenor.gateway.metrics;

import com.drarenor.app.service.DWServiceContext;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 替換 http.server.requests 的 uri tag 為 DWServiceContext 的 requestURI。
 */
public class DWMetricsUriTagFilter implements MeterFilter {

    public static final String METRICS_URI_ATTRIBUTE = "dw.metrics.uri";

    @Override
    public Meter.Id map(Meter.Id id) {
        if (!id.getName().equals("http.server.requests")) {
            return id;
        }

        String requestURI = null;
        try {
            requestURI = DWServiceContext.getContext().getRequestURI();
        } catch (Exception ignored) {
            // 無可用的 service context 時保留原 tag
        }

        // An empty URI is treated like a missing one, so the meter keeps its original tag instead
        // of recording an empty uri value.
        if (requestURI == null || requestURI.isEmpty()) {
            return id;
        }

        // All other tags keep their order, and each uri tag is swapped in place with the same key.
        List<Tag> newTags = new ArrayList<>();
        boolean replaced = false;
        for (Tag tag : id.getTags()) {
            if ("uri".equals(tag.getKey())) {
                newTags.add(Tag.of("uri", requestURI));
                replaced = true;
            } else {
                newTags.add(tag);
            }
        }

        // Adds a uri tag when the original id had none, so the returned id always carries one.
        if (!replaced) {
            newTags.add(Tag.of("uri", requestURI));
        }

        return id.replaceTags(newTags);
    }
}
