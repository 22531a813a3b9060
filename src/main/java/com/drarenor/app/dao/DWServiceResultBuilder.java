/*
 * Static factory that passes the success flag, message and data list straight into a new
 * DWServiceResult.
 */
package com.drarenor.app.dao;

import com.drarenor.app.service.DWServiceResult;

import java.util.List;

/**
 * 以处理结果清单构建服务返回结果
 */
public class DWServiceResultBuilder {

    public static DWServiceResult build(boolean success, String message, List<?> data) {
        return new DWServiceResult(success, message, data);
    }
}
