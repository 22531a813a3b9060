/*
 * Builds a Brave Tracing for one service name from the tracing settings held by the
 * DWTracingContext singleton, and wraps it in an HttpTracing for client calls. The constructor
 * writes the service name into that shared config object, then build reads the reporter, sample
 * rate and optional local IP from it. The config is looked up once, when the class is first
 * loaded, so every instance reads and writes the same object.
 */
package com.drarenor.gateway.tracing;

import brave.Tracing;
import brave.http.HttpTracing;
import brave.sampler.BoundarySampler;

import com.drarenor.gateway.tracing.config.DWTracingConfig;
import com.drarenor.gateway.tracing.config.TracingConfig;

import zipkin2.reporter.Reporter;

public class DWTracing {
    /**
     * Both static fields are set during class initialisation, so the first use of DWTracing also
     * triggers DWTracingContext's Spring bean lookup.
     */
    private static DWTracingContext dwTracingContext = DWTracingContext.getInstance();
    private static DWTracingConfig dwTracingConfig = dwTracingContext.getDwTracingConfig();


    DWTracing dwTracing;

    String serviceName;

    Tracing tracing;
    String ipAddress;
    public static DWTracingConfig getDWTracingConfig() {
        return dwTracingConfig;
    }
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    String productName = System.getProperty("appName", "app-none");;
    public void setProductName(String productName) {
        this.productName = productName;
    }
    public String getProductName() {
        return productName;
    }
    Tracing.Builder builder;
    HttpTracing httpTracing;
    public Tracing getConfiguredTracing(){
        String serviceName = dwTracingConfig.getServiceName();
        tracing = getTracing(serviceName);
        return tracing;
    }

    public Tracing getTracing(String serviceName){
        return tracing;
    }

    public DWTracing(String serviceName){
        // The name goes into the shared config before build reads it, so each construction
        // replaces the service name every other holder of that config sees.
        dwTracingConfig.setServiceName(serviceName);
        tracing = build(dwTracingConfig);
        // clientOf sets the remote service name that client spans from this HttpTracing will
        // carry.
        httpTracing = HttpTracing.create(tracing).clientOf(serviceName);
    }

    /**
     * The BoundarySampler decides from the trace ID, so all spans of one trace agree; a rate of
     * 0.25 keeps roughly a quarter of traces.
     */
    public Tracing build(TracingConfig dwTracingConfig) {
        builder = Tracing.newBuilder().localServiceName(dwTracingConfig.getServiceName())
                .spanReporter((Reporter) dwTracingConfig.getSpanReporter())
                .sampler(BoundarySampler.create(dwTracingConfig.getSampleRate()));
        // The flag is set only by DWTracingContext, when an IP was configured or detected;
        // otherwise Brave picks the local address itself.
        if (dwTracingConfig.isHasLocalIp()) {
            builder = builder.localIp(dwTracingConfig.getLocalIp());
        }
        tracing = builder.build();
        return tracing;
    }

    public Tracing getCurrentTracing(){
        return tracing;
    }
    public HttpTracing getHttpTracing(){
        return  httpTracing;
    }

}
