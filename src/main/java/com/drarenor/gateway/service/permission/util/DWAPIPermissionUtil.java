package com.drarenor.gateway.service.permission.util;

import java.lang.reflect.Method;

import org.springframework.beans.factory.annotation.Value;

/**
 * API 权限(bean dw-api-permission-util)：决定校验 token 时是否请 IAM 一并检查 API 权限
 */
public class DWAPIPermissionUtil {

    @Value("${apiPermissionEnabled:false}")
    private boolean apiPermissionEnabled;

    /**
     * Returns false when the switch is off or method is null. The method itself is not inspected.
     */
    public boolean shouldCheckPermission(Method method) {
        return apiPermissionEnabled && method != null;
    }
}
