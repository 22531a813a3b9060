/*
 * Gives the Redisson lock component the identity of the current request by reading fields from the
 * DWServiceContext profile map, which each method looks up again on every call.
 */
package dap.framework.service.component.redisson;

import com.dap.component.redisson.api.RedissonRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;
import java.util.Optional;

/**
 * 统一分布式锁上下文提供，提供给redisson组件使用
 */
public class DapRedissonRequestContextProvider implements RedissonRequestContextProvider {

    /**
     * Falls back to an empty string when "userName" is absent or maps to null; otherwise returns
     * the value's toString.
     */
    @Override
    public String getContextUsername() {
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        String userName = Optional.ofNullable(profile.get("userName")).orElse("").toString();
        return userName;
    }

    @Override
    public String getContextUsersid() {
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        String userSid = Optional.ofNullable(profile.get("userSid")).orElse("").toString();
        return userSid;
    }

    /**
     * Unlike the name and sid getters, a missing "tenantId" yields null here, and a value that is
     * not a String fails the cast.
     */
    @Override
    public String getTenantId() {
        String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
        return tenantId;
    }

    /**
     * Same rule as the tenant getter: a missing "userId" gives null rather than an empty string.
     */
    @Override
    public String getUserId() {
        String userId = (String) DWServiceContext.getContext().getProfile().get("userId");
        return userId;
    }
}
