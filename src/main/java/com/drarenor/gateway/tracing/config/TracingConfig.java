/*
 * Lists the settings DWTracing.build and DWTracingContext read and write: enabled flag, sample
 * rate, span reporter, local IP with its presence flag, and service name.
 */
package com.drarenor.gateway.tracing.config;

public interface TracingConfig {
    boolean isEnabled();

    void setEnabled(boolean enabled);


    float getSampleRate();

    void setSampleRate(float sampleRate);

    /**
     * Typed as Object; callers cast it to a zipkin Reporter.
     */
    Object getSpanReporter();

    void setSpanReporter(Object spanReporter);

    boolean isHasLocalIp();

    void setHasLocalIp(boolean hasLocalIp);

    String getLocalIp();

    void setLocalIp(String localIp);

    void setServiceName(String serviceName);

    String getServiceName();
}
