/*
 * Stores named call arguments in a mutable map. The map starts empty, is taken by reference from a
 * given map without copying, or is parsed from a JSON object string; put writes into whichever map
 * is held.
 */
package com.drarenor.app.container;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * 以Map保存的服务调用参数(可由JSON字符串解析)
 */
public class DWDefaultParameters implements DWParameters {

    private Map<String, Object> parameters = new HashMap<>();

    public DWDefaultParameters() {
    }

    public DWDefaultParameters(String json) {
        this.initialize(json);
    }

    public DWDefaultParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * 解析JSON对象字符串为参数，空内容时无参数
     */
    protected void initialize(String json) {
        // Gson returns null for null or empty input, so the default empty HashMap is kept.
        // Non-object JSON makes Gson throw.
        Map<String, Object> source = DWGsonProvider.getGson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        if (source != null) {
            this.parameters = source;
        }
    }

    @Override
    public Map<String, Object> getPararmeters() {
        return parameters;
    }

    public void put(String name, Object value) {
        this.parameters.put(name, value);
    }
}
