/*
 * Unchecked error that carries the fields of an EAI failure response. code defaults to "-1",
 * sqlCode to an empty string, and the collections to empty. The message is kept in its own field:
 * the description in the four-argument constructor, null in the no-argument one. Getters that take
 * a default return it only when the field is null.
 */
package com.drarenor.app.eai.exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EAI 服务的异常，带出 EAI 响应的 code、sql_code、description 与 parameter
 */
public class DWEaiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String code = "-1";
    private String sqlCode = "";
    private String description;
    private Map<String, Object> parameter = new HashMap<>();
    private String message;
    private List<Map<String, Object>> errorList = new ArrayList<>();
    private Map<String, Object> instructors = new HashMap<>();
    private String stacktrace;

    public DWEaiException() {
    }

    public DWEaiException(String code, String sqlCode, String description, Map<String, Object> parameter) {
        this.code = code;
        this.sqlCode = sqlCode;
        this.description = description;
        this.parameter = parameter;
        // The message mirrors the description until setMessage replaces it.
        this.message = description;
    }

    public String getCode() {
        return code;
    }

    public String getSqlCode() {
        return sqlCode;
    }

    public String getDescription(String defaultDescription) {
        return description != null ? description : defaultDescription;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    /**
     * Returns this class's field, not the Throwable message, which is never passed to super.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public String getMessage(String defaultMessage) {
        return message != null ? message : defaultMessage;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Map<String, Object>> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<Map<String, Object>> errorList) {
        this.errorList = errorList;
    }

    public Map<String, Object> getInstructors() {
        return instructors;
    }

    public void setInstructors(Map<String, Object> instructors) {
        this.instructors = instructors;
    }

    /**
     * The default is returned only while no stack trace has been set, as EAIExceptionHandler sets
     * it.
     */
    public String getStacktrace(String defaultStacktrace) {
        return stacktrace != null ? stacktrace : defaultStacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }
}
