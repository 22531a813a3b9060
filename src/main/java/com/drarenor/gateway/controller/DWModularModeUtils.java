/*
 * Decides once, when the holder class first initializes, whether the app runs in modular mode; the
 * answer is true unless one specific simplified listener class can be loaded by this class's
 * loader, and it never changes afterward.
 */
package com.drarenor.gateway.controller;

/**
 * 判断是否为模块化模式(找不到简化版监听类时即为模块化模式)
 */
public class DWModularModeUtils {
    private boolean isModularMode = true;

    private DWModularModeUtils(){
        try {
            DWModularModeUtils.class.getClassLoader().loadClass("com.drarenor.app.event.simplified.DWSimplifiedApolloApplicationListener");
            this.isModularMode = false;
        } catch (ClassNotFoundException e) {}
    }

    private static class InstanceHolder {
        private final static DWModularModeUtils instance = new DWModularModeUtils();
    }

    public static DWModularModeUtils getInstance() {
        return DWModularModeUtils.InstanceHolder.instance;
    }

    public boolean isModularMode(){
        return isModularMode;
    }
}
