/*
 * Maps any code location to the application's own name and ignores the URI passed in.
 */
package com.drarenor.resource.simplified.utils;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

public final class DWSimplifiedResourceUtils {

    /**
     * 代码位置所属的组：单应用 gateway 中都属于 gateway 自己的组(应用名)
     */
    public static DWSimplifiedGroupLocationInfo getGroupName(URI codeLocation) {
        // The appName system property takes precedence. When it is absent or empty,
        // spring.application.name is used, and an empty name is used when that is unset too.
        String appName = System.getProperty("appName");
        if (StringUtils.isEmpty(appName)) {
            appName = SpringContextUtils.getEnvironment().getProperty("spring.application.name", "");
        }
        return new DWSimplifiedGroupLocationInfo(appName);
    }
}
