/*
 * Exposes the openTrustChain property, injected by Spring and false when the property is not set.
 */
package com.drarenor.gateway.service.permission.config;

import org.springframework.beans.factory.annotation.Value;

/**
 * 服务权限配置(bean dw-service-permission-config)
 */
public class DWServicePermissionConfig {

    /** 开启链路信任：调用链上已校验过的 token 不再校验 */
    @Value("${openTrustChain:false}")
    private boolean openTrustChain;

    public boolean isOpenTrustChain() {
        return openTrustChain;
    }
}
