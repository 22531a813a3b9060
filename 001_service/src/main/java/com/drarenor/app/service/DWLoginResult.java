package com.drarenor.app.service;

import java.util.Map;

/**
 * 登录服务的返回结果，经DWLoginResultHandler转为{data, token}
 */
public class DWLoginResult<T> {

    private Map<String, Object> profile;

    private T result;

    public DWLoginResult(Map<String, Object> profile, T result) {
        this.profile = profile;
        this.result = result;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }

    public T getResult() {
        return result;
    }
}
