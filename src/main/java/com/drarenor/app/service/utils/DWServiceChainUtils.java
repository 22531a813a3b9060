/*
 * Reads the service-chain switch from the Spring Environment and writes chain headers through a
 * setter the caller supplies. beforeInvokeEAICallbackAPI is the callback form, which writes into a
 * header map.
 */
package com.drarenor.app.service.utils;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceChainContext;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 服务链：启用时(dap.service-chain.enable=true)，对外调用带上本服务的服务链 ID，响应带回被调用方的 ID
 */
public final class DWServiceChainUtils {

    public static final String HEADER_KEY_PREFIX = "digi-service-chain-";
    /** 响应 header：处理本次请求的服务链 ID */
    public static final String HEADER_KEY_SERVICE_CHAIN_TARGET_ID = HEADER_KEY_PREFIX + "target-id";
    /** 请求 header：发起调用的服务链 ID */
    public static final String HEADER_KEY_SERVICE_CHAIN_SOURCE_ID = HEADER_KEY_PREFIX + "source-id";
    /** 请求 header：本次调用是否为回调 */
    public static final String HEADER_KEY_SERVICE_CHAIN_CALLBACK = HEADER_KEY_PREFIX + "callback";

    public static boolean isServiceChainEnabled() {
        // A missing setting defaults to false. Only "true", in any letter case, turns the feature
        // on; any other text reads as false.
        return Boolean.parseBoolean(SpringContextUtils.getEnvironment().getProperty("dap.service-chain.enable", "false"));
    }

    /**
     * 对外调用前，以 headerSetter 加上服务链信息
     */
    public static void beforeInvokeOutterAPI(boolean isCallback, BiConsumer<String, String> headerSetter) {
        // This method does not check isServiceChainEnabled; the caller decides. The source id
        // comes from DWServiceChainContext, for example the current request UUID when no context
        // was recovered.
        headerSetter.accept(HEADER_KEY_SERVICE_CHAIN_SOURCE_ID, DWServiceChainContext.getContext().getId());
        // Written as the text "true" or "false".
        headerSetter.accept(HEADER_KEY_SERVICE_CHAIN_CALLBACK, String.valueOf(isCallback));
    }

    /**
     * EAI 回调前，在回调的请求 header 加上服务链信息
     */
    public static void beforeInvokeEAICallbackAPI(Map<String, Object> requestHeader) {
        beforeInvokeOutterAPI(true, requestHeader::put);
    }
}
