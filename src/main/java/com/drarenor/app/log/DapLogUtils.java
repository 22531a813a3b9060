/*
 * Builds the map that describes one EAI callback log entry: its type, the target log URL, a
 * timestamp, a filtered copy of the callback headers, the content as JSON text and, when an
 * exception is given, the root failure message and the stack trace. The nested type holds the
 * status code, headers and body of a callback response.
 */
package com.drarenor.app.log;

import com.drarenor.app.json.gson.DWGsonProvider;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 组装 EAI 回调的日志(送往 digi-callback-logurl)
 */
public final class DapLogUtils {

    /** 记入日志的请求 header */
    private static final List<String> LOG_HEADERS = Arrays.asList("digi-reqid", "digi-srvcode", "digi-callback-parent-reqid",
            "digi-callback-callback", "digi-callback-url", "digi-callback-servicenameurl", "digi-callback-local-url");

    /**
     * @param logType        request、response、noneHttpStatus200 等
     * @param invokeResult   记录的内容(已是 JSON 字符串时原样记录)
     * @param requestHeader  回调相关的请求 header
     * @param exInInvocation 调用时的异常，可为 null
     */
    public static Map<String, Object> getDapCallbackLog(String logType, Object invokeResult, Map<String, Object> requestHeader,
                                                        Exception exInInvocation) {
        // LinkedHashMap keeps insertion order, so JSON written from this map lists logType,
        // logUrl, time, headers and content, then the error fields, in that order.
        Map<String, Object> dapLog = new LinkedHashMap<>();
        dapLog.put("logType", logType);
        // requestHeader must not be null. A missing digi-callback-logurl leaves logUrl null, and
        // DapLogService then writes the entry to the local log instead of sending it.
        dapLog.put("logUrl", requestHeader.get("digi-callback-logurl"));
        dapLog.put("time", System.currentTimeMillis());
        Map<String, Object> headers = new LinkedHashMap<>();
        // Only headers from the list with non-null values are copied, in list order. For example,
        // a request carrying only digi-reqid yields headers {digi-reqid: ...}.
        for (String key : LOG_HEADERS) {
            if (requestHeader.get(key) != null) {
                headers.put(key, requestHeader.get(key));
            }
        }
        dapLog.put("headers", headers);
        // A String is stored as is so it is not quoted a second time. Anything else, including
        // null (written as "null"), is serialized with the shared Gson.
        dapLog.put("content", invokeResult instanceof String ? invokeResult : DWGsonProvider.getGson().toJson(invokeResult));
        if (exInInvocation != null) {
            // The root cause message gives the innermost failure, while the stack trace keeps the
            // whole chain of causes.
            dapLog.put("error", ExceptionUtils.getRootCauseMessage(exInInvocation));
            dapLog.put("stacktrace", ExceptionUtils.getStackTrace(exInInvocation));
        }
        return dapLog;
    }

    /**
     * 回调的响应不是 http 200 时记录的内容
     */
    public static class DapLogCallbackResponseExtraInfo {

        private int httpStatusCode;
        private Map<String, String> responseHeader;
        private String responseBody;

        public DapLogCallbackResponseExtraInfo(int httpStatusCode, Map<String, String> responseHeader, String responseBody) {
            this.httpStatusCode = httpStatusCode;
            this.responseHeader = responseHeader;
            this.responseBody = responseBody;
        }
    }
}
