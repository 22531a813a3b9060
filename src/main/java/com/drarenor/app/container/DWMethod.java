/*
 * Wraps a reflected service method and exposes its name and whether it carries AllowAnonymous.
 */
package com.drarenor.app.container;

import com.drarenor.app.service.AllowAnonymous;

import java.lang.reflect.Method;

/**
 * 服务的方法
 */
public class DWMethod {

    private Method method;

    public DWMethod(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return method.getName();
    }

    /**
     * 方法标示了@AllowAnonymous时允许无token调用
     */
    public boolean allowAnonymous() {
        // Looks only at this Method's own annotations; annotations on the class or on an
        // overridden declaration are not seen.
        return method.isAnnotationPresent(AllowAnonymous.class);
    }
}
