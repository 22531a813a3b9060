/*
 * Extends the standard EAI result with error details, which are set through setters after
 * construction.
 */
package com.drarenor.app.service;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * EAI 服务出错时的结果，另带出错误信息与堆栈
 */
public class DWEAIErrorResult extends DWEAIResult {

    /**
     * None of these fields is transient, so Gson writes them beside std_data. With the shared
     * Gson, any that were never set appear as null.
     */
    private String message;

    /**
     * JSON key names follow the snake_case of the ESP format, for example error_list instead of
     * errorList.
     */
    @SerializedName("error_list")
    private List<Map<String, Object>> errorList;

    @SerializedName("error_instructors")
    private Map<String, Object> errorInstructors;

    private String stacktrace;

    public DWEAIErrorResult(String code, String sqlCode, String description, Map<String, Object> parameter) {
        super(code, sqlCode, description, parameter);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorList(List<Map<String, Object>> errorList) {
        this.errorList = errorList;
    }

    public void setErrorInstructors(Map<String, Object> errorInstructors) {
        this.errorInstructors = errorInstructors;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }
}
