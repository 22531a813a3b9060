/*
 * Carries the header, method name and parameters used to locate a service method. There are no
 * setters, and each getter returns the stored reference.
 */
package com.drarenor.app.service;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWParameters;

/**
 * 以简单规则(模块/服务/方法名)定位服务方法的信息
 */
public class DWSimpleServiceLocationInfo {

    private DWHeader header;

    private String methodName;

    private DWParameters parameters;

    public DWSimpleServiceLocationInfo(DWHeader header, String methodName, DWParameters parameters) {
        this.header = header;
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public DWHeader getHeader() {
        return header;
    }

    public String getMethodName() {
        return methodName;
    }

    public DWParameters getParameters() {
        return parameters;
    }
}
