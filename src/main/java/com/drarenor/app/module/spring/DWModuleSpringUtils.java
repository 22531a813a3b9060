/*
 * Looks up a bean by name in the single Spring context. The module name plays no part in the
 * lookup.
 */
package com.drarenor.app.module.spring;

/**
 * 取得模块的 bean；单一应用，所有模块都在同一个 Spring 上下文
 */
public final class DWModuleSpringUtils {

    public static Object getBean(String moduleName, String beanName) {
        return SpringContextUtils.getBean(beanName);
    }
}
