/*
 * Mutable tracing settings behind the TracingConfig interface: an enable flag, a sample rate, the
 * span reporter, the local IP and the service name. Tracing starts disabled with a sample rate of
 * 1.0, and spans are discarded until setZipkinUrl or setSpanReporter installs a reporter.
 */
package com.drarenor.gateway.tracing.config;

import org.apache.commons.lang3.StringUtils;

import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Reporter;
import zipkin2.reporter.urlconnection.URLConnectionSender;

/**
 * 链路追踪设定 (Spring bean "dwTracingConfig"), 值来自设定档.
 * 设定 zipkinUrl 时, span 以 AsyncReporter 经 HTTP 送往该 zipkin 端点; 未设定则不上报.
 */
public class DWTracingConfig implements TracingConfig {

    private boolean enabled = false;
    private float sampleRate = 1.0f;
    /**
     * Held as Object; the NOOP reporter discards spans until it is replaced.
     */
    private Object spanReporter = Reporter.NOOP;
    private boolean hasLocalIp;
    private String localIp;
    private String serviceName;

    /**
     * @param zipkinUrl zipkin span 接收端点, 例如 http://127.0.0.1:9411/api/v2/spans
     */
    public void setZipkinUrl(String zipkinUrl) {
        // A blank or null URL leaves the current reporter in place; otherwise the URL is trimmed
        // before the sender is created.
        if (StringUtils.isNotBlank(zipkinUrl)) {
            this.spanReporter = AsyncReporter.create(URLConnectionSender.create(zipkinUrl.trim()));
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public float getSampleRate() {
        return sampleRate;
    }

    @Override
    public void setSampleRate(float sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public Object getSpanReporter() {
        return spanReporter;
    }

    @Override
    public void setSpanReporter(Object spanReporter) {
        // This setter and setZipkinUrl write the same field, so whichever runs later decides the
        // reporter.
        this.spanReporter = spanReporter;
    }

    @Override
    public boolean isHasLocalIp() {
        return hasLocalIp;
    }

    @Override
    public void setHasLocalIp(boolean hasLocalIp) {
        this.hasLocalIp = hasLocalIp;
    }

    @Override
    public String getLocalIp() {
        return localIp;
    }

    @Override
    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    @Override
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }
}
