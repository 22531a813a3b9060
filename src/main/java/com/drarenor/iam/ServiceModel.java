/*
 * createRequestHeader treats only a null token as unset, so setting an empty string suppresses the
 * token header.
 */
package com.drarenor.iam;

/**
 * 调用平台服务的描述：未指定 token 时沿用调用者的 token
 */
public class ServiceModel {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
