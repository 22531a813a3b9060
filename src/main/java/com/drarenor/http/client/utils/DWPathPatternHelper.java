package com.drarenor.http.client.utils;

import org.springframework.util.AntPathMatcher;

public final class DWPathPatternHelper {

    private static final AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * 路径符合模式时回传该模式，否则回传 null
     */
    public static String getMatchingPattern(String pattern, String path) {
        return pathMatcher.match(pattern, path) ? pattern : null;
    }
}
