/*
 * Keeps two lookup maps from id to location string, one for service ids and one for callback ids.
 */
package com.drarenor.app.service.eai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EAI服务ID与回调ID所对应的服务方法，值的格式为 模块名/服务名/方法名
 */
public class DWEAIHeaderRepository {

    private Map<String, String> services = new HashMap<>();

    private Map<String, String> callbacks = new HashMap<>();

    public void setServices(Map<String, String> services) {
        this.services = services;
    }

    public void setCallbacks(Map<String, String> callbacks) {
        this.callbacks = callbacks;
    }

    public List<String> getEaiServiceIdList() {
        // Returns a new list that holds service ids only, in HashMap order; callback ids are not
        // included.
        return new ArrayList<>(services.keySet());
    }

    public String getLocation(String id, boolean isCallback) {
        // The flag picks which map is searched. An unknown id gives null.
        return isCallback ? callbacks.get(id) : services.get(id);
    }
}
