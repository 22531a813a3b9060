/*
 * Holds the IAM settings bound from Spring properties through @Value. These are the IAM base
 * address, whether to exchange for an integration token, and the app-authentication switches with
 * their exclusion patterns and HMAC secret. Each @Value carries a default, so no property is
 * required. The two setters normalize their raw strings before storing them.
 */
package com.drarenor.iam;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * IAM 相关配置：IAM 地址、是否换取集成 token、应用认证(digi-middleware-auth-app)
 */
public class DWIAMProperties {

    private String iamUrl;

    @Value("${iamExchangeIntegrationToken:false}")
    private boolean exchangeIntegrationToken;

    @Value("${appAuthEnabled:false}")
    private boolean appAuthEnabled;

    /**
     * Starts as an empty list, so the getter never returns null before the setter runs.
     */
    private List<String> appAuthExcludeURIs = new ArrayList<>();

    @Value("${appAuthExcludeAnonymousApi:false}")
    private boolean appAuthExcludeAnonymousApi;

    @Value("${appAuthExcludeEAICallback:false}")
    private boolean appAuthExcludeEAICallback;

    /**
     * 应用认证 token(digi-middleware-auth-app)的 HMAC 签名密钥，未设定时不接受任何应用 token
     */
    @Value("${appAuthSecret:}")
    private String appAuthSecret;

    @Value("${iamUrl:http://127.0.0.1:8091}")
    public void setIamUrl(String iamUrl) {
        this.iamUrl = StringUtils.removeEnd(iamUrl, "/");
    }

    /**
     * 免应用认证的 URI 模式，逗号分隔
     */
    @Value("${appAuthExcludeURIs:}")
    public void setAppAuthExcludeURIs(String appAuthExcludeURIs) {
        // Each call replaces the list with a fresh one, so a second binding keeps no earlier
        // patterns.
        this.appAuthExcludeURIs = new ArrayList<>();
        for (String pattern : appAuthExcludeURIs.split(",")) {
            if (!pattern.trim().isEmpty()) {
                this.appAuthExcludeURIs.add(pattern.trim());
            }
        }
    }

    public String getIamUrl() {
        return iamUrl;
    }

    public boolean isExchangeIntegrationToken() {
        return exchangeIntegrationToken;
    }

    public boolean isAppAuthEnabled() {
        return appAuthEnabled;
    }

    public List<String> getAppAuthExcludeURIs() {
        return appAuthExcludeURIs;
    }

    public boolean isAppAuthExcludeAnonymousApi() {
        return appAuthExcludeAnonymousApi;
    }

    public boolean isAppAuthExcludeEAICallback() {
        return appAuthExcludeEAICallback;
    }

    public String getAppAuthSecret() {
        return appAuthSecret;
    }
}
