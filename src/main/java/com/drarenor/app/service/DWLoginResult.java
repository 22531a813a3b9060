/*
 * Carries the same profile and result as DWTokenBean; only the type differs.
 */
package com.drarenor.app.service;

import java.util.Map;

/**
 * 登录服务的返回结果，经DWLoginResultHandler转为{data, token}
 */
public class DWLoginResult<T> extends DWTokenBean<T> {

    public DWLoginResult(Map<String, Object> profile, T result) {
        super(profile, result);
    }
}
