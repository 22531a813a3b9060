package com.drarenor.gateway.filter.util;

import jakarta.servlet.http.HttpServletRequest;

public final class TokenUtils {

    /**
     * 取请求的 token header(EAI 的过滤器包装请求后，token 即 digi-token)
     */
    public static String getToken(HttpServletRequest request) {
        // Returns null when the request carries no token header.
        return request.getHeader("token");
    }
}
