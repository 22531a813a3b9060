/*
 * Decides whether a request is an inner call by comparing its secret header with the
 * innerInvocationSecret property, and reads the caller's profile from a JSON header.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.module.spring.SpringContextUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 模块间内部调用：带着 gateway 配置的内呼密钥(innerInvocationSecret)的请求免校验用户 token，
 * 调用者的 profile 由请求 header 带入；未配置密钥时不存在内部调用
 */
public final class DWInnerInvocationUtils {

    public static final String HEADER_INNER_SECRET = "digi-inner-invocation-secret";
    public static final String HEADER_INNER_PROFILE = "digi-inner-invocation-profile";

    /**
     * 单应用 gateway 没有别名表，别名即模块名
     */
    public static String getGroupNameByAlias(String alias) {
        return alias;
    }

    public static boolean isInnerInvocation(HttpServletRequest request) {
        // The empty default means no secret is configured, which turns inner invocation off
        // entirely.
        String secret = SpringContextUtils.getEnvironment().getProperty("innerInvocationSecret", "");
        String presented = request.getHeader(HEADER_INNER_SECRET);
        if (secret.isEmpty() || presented == null) {
            return false;
        }
        // MessageDigest.isEqual takes the same time wherever the bytes first differ, so the
        // comparison does not reveal how much of the secret matched.
        return MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8), presented.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 内部调用带来的 profile(JSON header)，没有时为空
     */
    public static Map<String, Object> parseInnerInvocationProfile(HttpServletRequest request) {
        String profile = request.getHeader(HEADER_INNER_PROFILE);
        if (profile == null || profile.isEmpty()) {
            return new HashMap<>();
        }
        // The header must hold a JSON object; any other text makes JSONObject throw JSONException,
        // which is not caught here.
        return new JSONObject(profile).toMap();
    }
}
