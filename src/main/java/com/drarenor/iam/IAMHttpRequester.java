/*
 * Builds an empty HttpRequestModel and the JSON request headers for a platform call. The caller
 * token comes from the ServiceModel, or otherwise from the current service context, and the
 * current app id is added when one is known.
 */
package com.drarenor.iam;

import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 组装调用其它平台服务(IAM 等)的请求
 */
public final class IAMHttpRequester {

    public static HttpRequestModel getHttpRequestModel() {
        return new HttpRequestModel();
    }

    /**
     * 请求 header：json 内容、调用者 token、当前 app id
     */
    public static Map<String, String> createRequestHeader(ServiceModel serviceModel) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        // A token set on the ServiceModel wins even when it is empty; only null falls back to the
        // context token. An empty result then leaves the token header out.
        String token = serviceModel.getToken() != null ? serviceModel.getToken() : DWServiceContext.getContext().getToken();
        if (StringUtils.isNotEmpty(token)) {
            header.put("token", token);
        }
        String appId = DWSourceAppAwareUtils.getCurrentAppId();
        if (StringUtils.isNotEmpty(appId)) {
            header.put("digi-middleware-appid", appId);
        }
        return header;
    }
}
