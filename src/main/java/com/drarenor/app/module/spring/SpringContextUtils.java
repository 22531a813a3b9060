/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext.
 * Static helpers can then fetch beans and the Environment without being Spring-managed themselves.
 */
package com.drarenor.app.module.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;

/**
 * 持有Spring上下文，供非Spring管理的类取得bean与配置
 */
public class SpringContextUtils implements ApplicationContextAware {

    /**
     * This field is null until Spring injects the context. Every static accessor dereferences it,
     * so any call made before injection throws NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static Environment getEnvironment() {
        return applicationContext.getEnvironment();
    }
}
