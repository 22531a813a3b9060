/*
 * Merges a parsed JSON body and the query parameters into one argument map, while keeping the raw
 * path, query string and body.
 */
package com.drarenor.app.container;

import java.util.Map;

/**
 * RESTful请求的参数：请求路径、query string、query参数与JSON body，方法参数按名称由query参数与body字段绑定
 */
public class DWRestfulParameters extends DWDefaultParameters {

    private String path;

    private String queryString;

    private String body;

    public DWRestfulParameters(String path, String queryString, Map<String, Object> queryParameters, String body) {
        super(body);
        // Runs after the body is parsed, so a query key overrides a body field with the same name.
        // A null queryParameters map throws NullPointerException.
        this.getPararmeters().putAll(queryParameters);
        this.path = path;
        this.queryString = queryString;
        this.body = body;
    }

    public String getPath() {
        return path;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getBody() {
        return body;
    }
}
