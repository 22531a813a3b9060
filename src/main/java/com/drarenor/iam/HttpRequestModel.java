/*
 * Mutable carrier for one outgoing POST. HttpRequester.submitRequest reads the url, copies every
 * header entry onto the request, and attaches the body only when it is non-null.
 */
package com.drarenor.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 请求内容：url、header 与 body
 */
public class HttpRequestModel {

    private String url;
    /**
     * Must stay non-null, because submitRequest iterates it without a check.
     */
    private Map<String, String> requestHeader = new HashMap<>();
    private String requestBody;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Map<String, String> requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }
}
