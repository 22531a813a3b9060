/*
 * Delivers one callback log map. It serializes the map once with the shared Gson, then writes the
 * JSON to the local log when no logUrl is set. Otherwise it submits the JSON as the body of a
 * request to that URL and logs a warning for any status other than 200.
 */
package com.drarenor.app.log.service;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpRequester;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 保存 EAI 回调日志：有 logUrl 时 POST 过去，否则只写入本地日志
 */
public final class DapLogService {

    private static Log log = LogFactory.getLog(DapLogService.class);

    public static void saveLog(Map<String, Object> dapLog) throws Exception {
        // The map is serialized before the branch so that both paths carry exactly the same text.
        String json = DWGsonProvider.getGson().toJson(dapLog);
        Object logUrl = dapLog.get("logUrl");
        // A logUrl that is null, empty or only whitespace counts as absent.
        if (logUrl == null || StringUtils.isBlank(logUrl.toString())) {
            log.info("[DapLog] " + json);
            return;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        HttpRequestModel requestModel = IAMHttpRequester.getHttpRequestModel();
        requestModel.setUrl(logUrl.toString());
        requestModel.setRequestHeader(header);
        requestModel.setRequestBody(json);
        HttpResponseModel responseModel = HttpRequester.submitRequest(requestModel);
        // A reply other than 200 is only logged, never thrown. Exceptions raised inside
        // submitRequest propagate to the caller.
        if (responseModel.getHttpStatusCode() != 200) {
            log.warn(String.format("[DapLog] send log to %s failed, http status %d: %s", logUrl,
                    responseModel.getHttpStatusCode(), responseModel.getResponseBody()));
        }
    }
}
