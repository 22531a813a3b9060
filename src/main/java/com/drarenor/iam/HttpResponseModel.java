/*
 * Immutable result of HttpRequester.submitRequest: the status code, the UTF-8 body (empty when the
 * reply had none) and one value per header name. The fields are final, but the header map is
 * stored as given.
 */
package com.drarenor.iam;

import java.util.Map;

/**
 * HTTP 回应：状态码、body 与 header
 */
public class HttpResponseModel {

    private final int httpStatusCode;
    private final String responseBody;
    private final Map<String, String> responseHeader;

    public HttpResponseModel(int httpStatusCode, String responseBody, Map<String, String> responseHeader) {
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
        this.responseHeader = responseHeader;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public Map<String, String> getResponseHeader() {
        return responseHeader;
    }
}
