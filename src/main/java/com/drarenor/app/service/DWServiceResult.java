/*
 * Wraps a service call's outcome as a success flag, message and data payload; the constructors
 * default success to true unless told otherwise, and a null flag is reported as false.
 */
package com.drarenor.app.service;

import java.io.Serializable;

/**
 * <p>服务返回结果</p>
 * <ol style="margin:0">
 * <li>success:是否成功,为空时视为false</li>
 * <li>message:消息</li>
 * <li>data:返回值</li>
 * </ol>
 */
public class DWServiceResult extends DWBaseServiceResult<Boolean, Object> implements Serializable {
    private static final long serialVersionUID = 1L;

    public DWServiceResult() {
        super();
        this.setSuccess(true);
    }

    public DWServiceResult(Object data) {
        super();
        this.setSuccess(true);
        this.setData(data);
    }

    public DWServiceResult(boolean success, Object data) {
        super();
        this.setSuccess(success);
        this.setData(data);
    }

    public DWServiceResult(boolean success, String message, Object data) {
        super();
        this.setSuccess(success);
        this.setMessage(message);
        this.setData(data);
    }

    @Override
    public Boolean getSuccess() {
        // A null flag, such as after setSuccess(null), reads as false, which also lets isSuccess
        // unbox without a NullPointerException.
        if(success == null) {
            return false;
        }
        return success;
    }

    public boolean isSuccess() {
        return this.getSuccess();
    }

    @Override
    public String toString() {
        // Prints the raw field, so a null flag shows as null here even though getSuccess reports
        // false.
        return "DWServiceResult{" +
                "message='" + message + '\'' +
                ", success=" + success +
                ", data=" + data +
                '}';
    }

}
