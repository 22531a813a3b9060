/*
 * Builds call arguments from the servlet request's parameter map.
 */
package com.drarenor.app.container;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Map;

/**
 * GET请求的query string参数：单值为字符串，多值为字符串列表
 */
public class DWQueryStringParameters extends DWDefaultParameters {

    public DWQueryStringParameters(HttpServletRequest request) {
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            String[] values = entry.getValue();
            // Example: ?id=7&tag=a&tag=b gives id → "7" and tag → ["a","b"]. Values stay strings
            // until convert parses them.
            this.put(entry.getKey(), values.length == 1 ? values[0] : Arrays.asList(values));
        }
    }
}
