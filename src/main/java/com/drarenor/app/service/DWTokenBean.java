/*
 * Holds a profile and a result value of any type. Both are set once in the constructor and stored
 * by reference.
 */
package com.drarenor.app.service;

import java.util.Map;

/**
 * 登录结果：用户的profile与返回值，gateway据此签发token
 */
public class DWTokenBean<T> {

    private Map<String, Object> profile;

    private T result;

    public DWTokenBean(Map<String, Object> profile, T result) {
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
