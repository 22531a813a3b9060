/*
 * A standard EAI result plus an optional digi-datakey and two header maps for the callback.
 */
package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 异步任务的结果，回调给 ESP；可另带 digi-datakey 与自定义的回调 header
 */
public class DWEAIFasyncTaskResult extends DWEAIResult {

    /**
     * These three fields are not transient, so Gson writes them next to std_data when this object
     * is serialized.
     */
    private String digiDatakey;
    /**
     * Both maps start empty, so the getters return a map that is ready for put. The setters may
     * replace them with any map, including null.
     */
    private Map<String, String> customHeader = new HashMap<>();
    private Map<String, String> customCallbackHeader = new HashMap<>();

    public DWEAIFasyncTaskResult(String code, String sqlCode, String description, Map<String, Object> parameter) {
        super(code, sqlCode, description, parameter);
    }

    public String getDigiDatakey() {
        return digiDatakey;
    }

    public void setDigiDatakey(String digiDatakey) {
        this.digiDatakey = digiDatakey;
    }

    public Map<String, String> getCustomHeader() {
        return customHeader;
    }

    public void setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
    }

    public Map<String, String> getCustomCallbackHeader() {
        return customCallbackHeader;
    }

    public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
    }
}
