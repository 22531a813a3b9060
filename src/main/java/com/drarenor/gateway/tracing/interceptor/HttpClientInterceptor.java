/*
 * Around-advice that traces intercepted HttpClient calls. When the context reports tracing
 * enabled, each call builds a fresh DWTracing for "api:HttpClient" and takes a Tracer from
 * DWTracerHandler. It then runs the real call inside a started client span named "execute". The
 * span is tagged with the request URL and response status, marked with any exception, and always
 * finished. When tracing is disabled, the call simply proceeds.
 */
package com.drarenor.gateway.tracing.interceptor;

import brave.Span;
import brave.Tracer;
import brave.Tracing;

import com.drarenor.gateway.tracing.DWTracing;
import com.drarenor.gateway.tracing.DWTracingContext;
import com.drarenor.gateway.tracing.handler.DWTracerHandler;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpClientInterceptor implements MethodInterceptor {

    private static String tracingServiceName = "HttpClient";

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        Object result = null;
        if (DWTracingContext.getInstance().isTracingEnable()) {
            String reqUrl = "";
            Object[] args = methodInvocation.getArguments();
            // Assumes the intercepted method has at least one argument; a call without arguments
            // throws ArrayIndexOutOfBoundsException here.
            Object firstArg = args[0];

            // A new Tracing is built on every call, and this rewrites the shared config's service
            // name.
            DWTracing dwTracing = new DWTracing("api:"+tracingServiceName);
            Tracing tracing = dwTracing.getCurrentTracing();
            DWTracerHandler dwTracerHandler = new DWTracerHandler(tracing);
            Tracer tracer = dwTracerHandler.getTracer();

            // 构建span
            Span span = tracer.nextSpan().name("execute");
            // Putting the span in scope lets tracing inside proceed treat it as parent;
            // try-with-resources closes the scope before the span finishes.
            try (Tracer.SpanInScope ws = tracer.withSpanInScope(span.start())) {
                if (firstArg instanceof HttpRequestBase) {
                    HttpRequestBase httpRequest = (HttpRequestBase) firstArg;
                    reqUrl = httpRequest.getURI().toURL().toString();
                    if (StringUtils.isNotBlank(reqUrl)) {
                        span.tag("url", reqUrl);
                    }
                }
                span.kind(Span.Kind.CLIENT);
                result = methodInvocation.proceed();

                // Only a CloseableHttpResponse gets a status tag; a 404 response is tagged
                // statusCode="404".
                if (result instanceof CloseableHttpResponse) {
                    int responseCode = ((CloseableHttpResponse) result).getStatusLine().getStatusCode();
                    span.tag("statusCode", String.valueOf(responseCode));
                }
            } catch (Exception e) {
                // Errors that are not Exceptions skip this tag, but the finally block still
                // finishes the span.
                span.error(e);
                throw e;
            } finally {
                // Finishing hands the span to the reporter the sampler kept it for.
                span.finish();
            }
        }else{
            result = methodInvocation.proceed();
        }

        return result;
    }
}
