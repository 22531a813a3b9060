/*
 * Checked business error whose instructors map starts empty. Callers fill it through the returned
 * live map, and EAIExceptionHandler copies it onto the EAI error.
 */
package com.drarenor.app.container.exceptions;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务异常，instructors带出错误的详细信息
 */
public class DWBusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> instructors = new HashMap<>();

    public DWBusinessException(String message) {
        super(message);
    }

    public Map<String, Object> getInstructors() {
        return instructors;
    }
}
