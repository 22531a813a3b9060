/*
 * Carries a resolved method together with its call arguments. It has only getters, so both are
 * fixed at construction.
 */
package com.drarenor.app.container;

/**
 * 定位结果：服务方法与其调用参数
 */
public class DWTargetInfo {

    private DWTargetAPI targetApi;

    private DWParameters parameters;

    public DWTargetInfo(DWTargetAPI targetApi, DWParameters parameters) {
        this.targetApi = targetApi;
        this.parameters = parameters;
    }

    public DWTargetAPI getTargetApi() {
        return targetApi;
    }

    public DWParameters getParameters() {
        return parameters;
    }
}
