/*
 * Keeps the current request's state in a per-thread object: profile, token, headers, status,
 * timing, body and naming details. getContext creates a fresh context on a thread's first call,
 * setContext installs one (such as a deepClone for another thread), and remove clears it. Request
 * headers keep case-insensitive keys.
 */
package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 服务上下文：保存当前线程的请求信息(profile、token、请求/响应header等)
 */
public class DWServiceContext implements Cloneable {

    /**
     * Because of withInitial, getContext never returns null. The first call on a thread builds a
     * new context with its own UUID.
     */
    private static final ThreadLocal<DWServiceContext> contextHolder = ThreadLocal.withInitial(DWServiceContext::new);

    private Map<String, Object> profile = new HashMap<>();
    private String token;
    /**
     * Keys are case-insensitive, so get("Digi-Reqid") and get("digi-reqid") find the same entry.
     */
    private Map<String, Object> requestHeader = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Map<String, Object> responseHeader = new HashMap<>();
    private int statusCode = 200;
    private boolean standardResult = false;
    /**
     * Set once at construction. deepClone copies the same value, so a clone keeps the request's
     * UUID.
     */
    private String uuid = UUID.randomUUID().toString();
    private long duration;
    private String requestURI;
    private String digiServiceName;
    private String dataSource;
    private String requestBody;
    private String groupName;

    public static DWServiceContext getContext() {
        return contextHolder.get();
    }

    public static void setContext(DWServiceContext context) {
        contextHolder.set(context);
    }

    /**
     * 清除当前线程的上下文
     */
    public void remove() {
        // Clears the calling thread's slot, whichever instance this method is called on. The next
        // getContext on that thread makes a new context with a new UUID.
        contextHolder.remove();
    }

    /**
     * 复制一份上下文，供异步线程使用
     */
    public DWServiceContext deepClone() {
        try {
            // super.clone copies every field shallowly. The three maps are then rebuilt so that
            // puts in one thread do not change the other thread's maps, although the values inside
            // the maps stay shared.
            DWServiceContext context = (DWServiceContext) super.clone();
            context.profile = new HashMap<>(this.profile);
            context.requestHeader = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Rebuilt as a case-insensitive TreeMap, because copying into a plain map would lose
            // that lookup rule.
            context.requestHeader.putAll(this.requestHeader);
            context.responseHeader = new HashMap<>(this.responseHeader);
            return context;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> getProfile() {
        return profile;
    }

    public void setProfile(Map<String, Object> profile) {
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, Object> getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Map<String, Object> requestHeader) {
        // Copies the argument rather than keeping it. Keys that differ only in case merge into one
        // entry, and the value seen later in iteration wins. A null map throws
        // NullPointerException.
        this.requestHeader = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.requestHeader.putAll(requestHeader);
    }

    public Map<String, Object> getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Map<String, Object> responseHeader) {
        // Stored by reference, unlike request headers, so later changes to the caller's map show
        // here.
        this.responseHeader = responseHeader;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean getStandardResult() {
        return standardResult;
    }

    public void setStandardResult(boolean standardResult) {
        this.standardResult = standardResult;
    }

    public String getUUID() {
        return uuid;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public String getDigiServiceName() {
        return digiServiceName;
    }

    public void setDigiServiceName(String digiServiceName) {
        this.digiServiceName = digiServiceName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
