/*
 * Turns any throwable into a DWEaiException with code -1, described by its root cause, and keeps
 * the full stack trace.
 */
package com.drarenor.app.eai;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.eai.exception.DWEaiException;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 将服务抛出的异常转为 EAI 异常(code -1)
 */
public class EAIExceptionHandler {

    public DWEaiException parse(Throwable throwable) {
        List<Throwable> throwableList = ExceptionUtils.getThrowableList(throwable);
        // The last element of the cause chain is the root cause; for a throwable with no cause, it
        // is the throwable itself.
        Throwable rootCause = throwableList.get(throwableList.size() - 1);
        // A null or empty message falls back to toString, e.g. "java.lang.NullPointerException".
        String description = StringUtils.isEmpty(rootCause.getMessage()) ? rootCause.toString() : rootCause.getMessage();

        DWEaiException eaiException = new DWEaiException("-1", "", description, new HashMap<>());
        // Replaces the message copied from the description with a root-cause summary of the form
        // "ClassName: message".
        eaiException.setMessage(ExceptionUtils.getRootCauseMessage(throwable));
        eaiException.setStacktrace(ExceptionUtils.getStackTrace(throwable));
        // Each business exception in the chain overwrites the instructors, so the deepest one
        // wins. Its map is assigned, not copied.
        for (Throwable cause : throwableList) {
            if (cause instanceof DWBusinessException) {
                eaiException.setInstructors(((DWBusinessException) cause).getInstructors());
            }
        }
        return eaiException;
    }
}
