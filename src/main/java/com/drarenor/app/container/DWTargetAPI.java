/*
 * Pairs a service header with the chosen method. isValid is the null-safe check that both are
 * present before invoking.
 */
package com.drarenor.app.container;

/**
 * 定位到的服务方法
 */
public class DWTargetAPI {

    private DWHeader header;

    private DWMethod method;

    public DWTargetAPI(DWHeader header, DWMethod method) {
        this.header = header;
        this.method = method;
    }

    public DWHeader getHeader() {
        return header;
    }

    public DWMethod getMethod() {
        return method;
    }

    public static boolean isValid(DWTargetAPI api) {
        return api != null && api.header != null && api.method != null;
    }
}
