/*
 * Builds the error body returned to callers by wrapping a message map in DWServiceStandardResult.
 */
package com.drarenor.gateway.output;

import com.drarenor.gateway.result.DWServiceStandardResult;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * 异常时的标准回传格式：status、statusDescription 与说明原因的 response{message, type}
 */
public final class StandardExceptionOutput {

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getStandardErrorResult(HttpStatus status, Exception exception) {
        Map<String, Object> error = new HashMap<>();
        // Without an exception only the status reason phrase is sent, e.g. Not Found for 404, and
        // type is omitted.
        if (exception == null) {
            error.put("message", status.getReasonPhrase());
        } else {
            error.put("message", exception.getMessage());
            error.put("type", exception.getClass().getName());
        }
        return (Map<String, Object>) DWServiceStandardResult.create(status, error, null);
    }
}
