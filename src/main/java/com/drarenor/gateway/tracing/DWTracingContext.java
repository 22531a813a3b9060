/*
 * Holds process-wide tracing settings as a lazily created singleton. On first getInstance, the
 * nested holder class is initialised, which runs the private constructor. The constructor fetches
 * the "dwTracingConfig" bean from Spring, copies its sample rate, enabled flag, reporter and
 * non-blank service name into static fields, and resolves a local IP into the config. Apart from
 * the config and request URL, the fields are static, so a setter on any instance changes what
 * every caller sees. The Spring context must be ready before the first getInstance call, or the
 * bean lookup runs too early.
 */
package com.drarenor.gateway.tracing;

import brave.Tracing;
import brave.internal.Platform;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.tracing.config.DWTracingConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

import zipkin2.Span;
import zipkin2.reporter.Reporter;

public class DWTracingContext {
    private DWTracingConfig dwTracingConfig;
    private static Reporter<Span> spanReporter;
    private static String serviceName;
    /**
     * Starts null; the constructor never fills it, so only setTracing gives it a value.
     */
    private static Tracing tracing;
    private static float sampleRate;
    private static boolean tracingEnable;

    private static String productName;

    public static String getProductName() {
        return productName;
    }

    public static void setProductName(String productName) {
        DWTracingContext.productName = productName;
    }

    /**
     * Per-instance, but the holder creates only one instance, so in practice this is shared too.
     */
    private String requestUrl;

    private static DWTracingContext context;

    private DWTracingContext(){

        //注入TracingConfig
        dwTracingConfig = (DWTracingConfig) SpringContextUtils.getBean("dwTracingConfig");

        // The outer static context field is not assigned in this class, so this block runs on
        // every constructor call; the holder limits that to one call.
        if(context == null){
            sampleRate = dwTracingConfig.getSampleRate();
            tracingEnable = dwTracingConfig.isEnabled();
            spanReporter = (Reporter<Span>) dwTracingConfig.getSpanReporter();
            String configedServiceName = dwTracingConfig.getServiceName();
            // A blank configured name leaves serviceName at its previous value, null on first run.
            if(StringUtils.isNotBlank(configedServiceName)){
                serviceName = configedServiceName;
            }

            // A configured IP wins; otherwise detection is tried. If both fail, hasLocalIp keeps
            // whatever the config already held.
            String configedLocalIp = dwTracingConfig.getLocalIp();
            if(StringUtils.isNotBlank(configedLocalIp)){
                dwTracingConfig.setLocalIp(configedLocalIp);
                dwTracingConfig.setHasLocalIp(true);
            }else{
                String localIpAddress = getLocalIpAddress();
                if(StringUtils.isNotBlank(localIpAddress)) {
                    dwTracingConfig.setLocalIp(localIpAddress);
                    dwTracingConfig.setHasLocalIp(true);
                }
            }

        }
    }

    /**
     * The JVM initialises the holder class once, on first access, so creation is lazy and
     * class-init locking makes it happen only once across threads.
     */
    public static DWTracingContext getInstance(){
        return DWTracingContexHolder.context;
    }

    private static class DWTracingContexHolder{
        private static DWTracingContext context = new DWTracingContext();
    }



    /**
     * Tries Brave's platform address lookup first, then the JDK host address; returns null if both
     * fail.
     */
    private static String getLocalIpAddress() {
        String ipAddress = Platform.get().linkLocalIp();
        if (StringUtils.isBlank(ipAddress)) {
            InetAddress jdkInetAddress;
            try {
                jdkInetAddress = InetAddress.getLocalHost();
                ipAddress = jdkInetAddress.getHostAddress();
            } catch (UnknownHostException e) {
                System.out.println("Can't get local address by InetAddress");
                ipAddress = null;
            }
        }
        return ipAddress;
    }

    public DWTracingConfig getDwTracingConfig() {
        return dwTracingConfig;
    }

    public void setDwTracingConfig(DWTracingConfig dwTracingConfig) {
        this.dwTracingConfig = dwTracingConfig;
    }

    public Reporter<Span> getSpanReporter() {
        return spanReporter;
    }

    public void setSpanReporter(Reporter<Span> spanReporter) {
        DWTracingContext.spanReporter = spanReporter;
    }

    public boolean isTracingEnable() {
        return tracingEnable;
    }

    public void setTracingEnable(boolean tracingEnable) {
        DWTracingContext.tracingEnable = tracingEnable;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(float sampleRate) {
        DWTracingContext.sampleRate = sampleRate;
    }

    /**
     * Any argument that is not a Tracing fails the cast with ClassCastException before close.
     */
    public void destroyInstance(Object instance){
        ((Tracing) instance).close();
    }

    public Tracing getTracing() {
        return tracing;
    }

    public void setTracing(Tracing tracing) {
        DWTracingContext.tracing = tracing;
    }

    public String getServiceName() {
        return serviceName;
    }
    public void setServiceName(String serviceName) {
        DWTracingContext.serviceName = serviceName;
    }
    public String getRequestUrl() {
        return requestUrl;
    }
    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }


}
