/*
 * Gives the service chain ID for the current thread. Another thread can adopt a context through
 * recovery; otherwise the ID is derived from the current request.
 */
package com.drarenor.app.service;

/**
 * 服务链上下文：本服务在服务链中的 ID；异步线程以 recovery 接续发起请求的上下文
 */
public class DWServiceChainContext {

    private static final ThreadLocal<DWServiceChainContext> contextHolder = new ThreadLocal<>();

    private final String id;

    private DWServiceChainContext(String id) {
        this.id = id;
    }

    /**
     * 当前线程的服务链上下文；未接续时以当前请求(DWServiceContext)的 UUID 为 ID
     */
    public static DWServiceChainContext getContext() {
        // Without a recovered context, a new one is built on each call and not stored, so the ID
        // equals the current request's UUID.
        DWServiceChainContext context = contextHolder.get();
        return context != null ? context : new DWServiceChainContext(DWServiceContext.getContext().getUUID());
    }

    /**
     * Passing null brings back that UUID fallback.
     */
    public static void recovery(DWServiceChainContext context) {
        contextHolder.set(context);
    }

    public String getId() {
        return id;
    }
}
