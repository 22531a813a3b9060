package com.drarenor.app.merge;

import com.drarenor.app.module.spring.SpringContextUtils;

/**
 * 来源应用：单应用 gateway 的 app id 即 appId 配置，所有模块都属于它
 */
public final class DWSourceAppAwareUtils {

    private static final ThreadLocal<String> switchedAppId = new ThreadLocal<>();

    /**
     * 当前的 app id：当前线程切换进来的 app id，否则为 appId 配置
     */
    public static String getCurrentAppId() {
        String appId = switchedAppId.get();
        // Falls back to the appId property, or an empty string when it is not set.
        return appId != null ? appId : getConfiguredAppId();
    }

    /**
     * 切换当前线程的 app id(null 为取消切换)，回传之前切换的 app id
     */
    public static String switchCurrentAppId(String appId) {
        String previous = switchedAppId.get();
        if (appId == null) {
            switchedAppId.remove();
        } else {
            switchedAppId.set(appId);
        }
        // Returns the previous value so callers can restore it. Null means nothing was switched
        // in.
        return previous;
    }

    public static String getSourceAppId(String moduleName) {
        // moduleName is ignored because every module belongs to the configured app.
        return getConfiguredAppId();
    }

    public static boolean isMultipleAppEnvironment() {
        return false;
    }

    private static String getConfiguredAppId() {
        return SpringContextUtils.getEnvironment().getProperty("appId", "");
    }
}
