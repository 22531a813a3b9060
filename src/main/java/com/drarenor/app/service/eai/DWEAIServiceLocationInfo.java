/*
 * Holds an EAI id and a flag for whether it names a callback, the same pair that
 * DWEAIHeaderRepository.getLocation takes as arguments.
 */
package com.drarenor.app.service.eai;

/**
 * 以EAI服务ID(或回调ID)定位服务方法的信息
 */
public class DWEAIServiceLocationInfo {

    private String name;

    private boolean isCallback;

    public DWEAIServiceLocationInfo(String name, boolean isCallback) {
        this.name = name;
        this.isCallback = isCallback;
    }

    public String getEAIServiceId() {
        return name;
    }

    public boolean isCallback() {
        return isCallback;
    }
}
