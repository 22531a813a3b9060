/*
 * Keeps per-thread token-check state in a ThreadLocal and ties it to the current DWServiceContext
 * by identity. suspend and resume bracket a nested check, and deepClone hands a copy to another
 * thread.
 */
package com.drarenor.gateway.service.permission;

import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全上下文(线程绑定)：调用链上 token 是否已校验及校验得到的 profile。
 * 与当前的 DWServiceContext 绑定，请求重置服务上下文时安全上下文随之重新开始。
 */
public class DWSecurityContext {

    private static final ThreadLocal<DWSecurityContext> contextHolder = new ThreadLocal<>();

    private DWServiceContext owner;
    private boolean tokenVerified;
    private Map<String, Object> profile;
    private DWSecurityContext kept;

    public static DWSecurityContext getSecurityContext() {
        DWSecurityContext context = contextHolder.get();
        // Compared by identity: once the service context is replaced, the old state is dropped and
        // a fresh one stored, so state never carries across requests on a reused thread.
        if (context == null || context.owner != DWServiceContext.getContext()) {
            context = new DWSecurityContext();
            setSecurityContext(context);
        }
        return context;
    }

    public static void setSecurityContext(DWSecurityContext context) {
        // The owner is stamped here, so the stored context stays valid only while this thread
        // keeps the same service context.
        context.owner = DWServiceContext.getContext();
        contextHolder.set(context);
    }

    /**
     * 校验前暂存当前状态，校验在空白状态下进行
     */
    public void suspend() {
        // Only one level is saved; a second suspend before resume overwrites the saved state.
        kept = new DWSecurityContext();
        kept.tokenVerified = tokenVerified;
        kept.profile = profile;
        tokenVerified = false;
        profile = null;
    }

    /**
     * 校验后恢复暂存的状态；校验得到的 profile 保留
     */
    public void resume() {
        if (kept == null) {
            return;
        }
        tokenVerified = kept.tokenVerified;
        // If the check set no profile, the saved profile comes back.
        if (profile == null) {
            profile = kept.profile;
        }
        kept = null;
    }

    public boolean isTokenVerified() {
        return tokenVerified;
    }

    public void setTokenVerified() {
        this.tokenVerified = true;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }

    public void setProfile(Map<String, Object> profile) {
        this.profile = profile;
    }

    /**
     * 复制一份，供异步线程使用
     */
    public DWSecurityContext deepClone() {
        DWSecurityContext context = new DWSecurityContext();
        context.owner = owner;
        context.tokenVerified = tokenVerified;
        // The profile map is copied shallowly, so nested values are still shared with the
        // original.
        context.profile = profile == null ? null : new HashMap<>(profile);
        return context;
    }
}
