/*
 * Builds the standard response map: status code and reason phrase, the original result, and
 * profile, trace id and duration from the current service context.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * 詳細數據回傳格式
 * */
public final class DWServiceStandardResult {
    public static Object create(Object originalResult) {
        // Example: create(data) gives status 200 with statusDescription "OK" and no extra entries.
        return DWServiceStandardResult.create(HttpStatus.OK, originalResult, null);
    }

    public static Object create(HttpStatus status, Object originalResult, Map<String, Object> extraInfo) {
        Map<String, Object> standardResult = new HashMap<>();  // NOSONAR

        Object profile = DWServiceContext.getContext().getProfile();
        Object uuid = DWServiceContext.getContext().getUUID();

        // make sure default return http_status 200.
        status = (status == null) ? HttpStatus.OK : status;

        // 擴充的資訊
        if (extraInfo != null) {
            // Extra entries go in first, so an extra key named like a standard field is
            // overwritten below.
            standardResult.putAll(extraInfo);
        }

        // 標準回傳欄位
        standardResult.put("status", status.value());  // decimal
        standardResult.put("statusDescription", status.getReasonPhrase());  // string based code
        // Null response, profile or uuid become an empty string, so these fields are always
        // present.
        standardResult.put("response", (originalResult == null) ? "" : originalResult);  // content of response
        standardResult.put("profile", (profile == null) ? "" : profile);  // user profile
        standardResult.put("uuid", (uuid == null) ? "" : uuid);  // trace id
        standardResult.put("duration", DWServiceContext.getContext().getDuration()); // invoke duration.

        return standardResult;
    }
}
