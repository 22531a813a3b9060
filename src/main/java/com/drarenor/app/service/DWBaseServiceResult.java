/*
 * Plain serializable holder for a service reply's success value, message and data. The subclass or
 * caller chooses the types of success and data.
 */
package com.drarenor.app.service;

import java.io.Serializable;

/**
 * <p>服务返回结果的基类</p>
 * @param <S> success 的类型
 * @param <D> data 的类型
 */
public class DWBaseServiceResult<S, D> implements Serializable {
    /**
     * A fixed version id keeps serialized forms compatible as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    protected S success;
    protected String message;
    protected D data;

    public S getSuccess() {
        return success;
    }

    public void setSuccess(S success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
    }
}
