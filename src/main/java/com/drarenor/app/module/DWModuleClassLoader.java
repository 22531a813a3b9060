/*
 * Records the module name given to setCurrentModuleName for each thread separately; each thread
 * sees only its own value.
 */
package com.drarenor.app.module;

/**
 * 当前线程所在的模块(单一应用：所有模块共用同一个 class loader 与 Spring 上下文)
 */
public class DWModuleClassLoader {

    private static final ThreadLocal<String> currentModuleName = new ThreadLocal<>();

    public static void setCurrentModuleName(String moduleName) {
        currentModuleName.set(moduleName);
    }
}
