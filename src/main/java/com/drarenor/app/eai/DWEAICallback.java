/*
 * Posts a service result back as a JSON EAI message, with request id, service code and version in
 * the headers. A callback is built either from an asynchronous task result or from explicit code,
 * sqlCode, description and parameters. A datakey and custom headers can be set before sending.
 * execute reads the request headers of the current thread's DWServiceContext, while
 * decentralization takes a header map as an argument. Each send returns the HTTP response as a
 * map, and any failure becomes DWRuntimeException.
 */
package com.drarenor.app.eai;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.app.service.DWEAIResult;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.utils.DWServiceChainUtils;
import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpRequester;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EAI 异步回调：将异步任务的结果以 EAI 报文回调给 ESP
 */
public class DWEAICallback {

    private static Log log = LogFactory.getLog(DWEAICallback.class);

    /** 除 digi-callback- 开头的 header 外，回调时一并转发的原请求 header */
    private static final List<String> CALLBACK_HEADER_WHITELIST = Arrays.asList("routerkey", "security-token", "digi-compressed", "locale");

    private String digiReqid;
    private String digiSrvcode;
    private DWEAIResult result;
    private String digiDatakey;
    private Map<String, String> customHeader = new HashMap<>();
    private Map<String, String> customCallbackHeader = new HashMap<>();

    /**
     * The service code comes from the task result through getDigiSrvcodeOrDefault, with success
     * ("000") as the default. The task result itself becomes the message body.
     */
    public DWEAICallback(String digiReqid, DWEAIFasyncTaskResult fasyncTaskResult) {
        this(fasyncTaskResult.getDigiSrvcodeOrDefault(DigiSrvcode.success).value(), digiReqid, fasyncTaskResult);
    }

    public DWEAICallback(String srvcode, String reqid, String code, String sqlCode, String description, Map<String, Object> parameter) {
        this(srvcode, reqid, new DWEAIResult(code, sqlCode, description, parameter));
    }

    private DWEAICallback(String srvcode, String reqid, DWEAIResult result) {
        this.digiSrvcode = srvcode;
        this.digiReqid = reqid;
        this.result = result;
    }

    /**
     * 回调给 ESP：送往当前请求(DWServiceContext 的请求 header)的 digi-callback-url，没有时送往 ESP 服务器(eai.server.url)
     *
     * @return 回调的响应：headers、messageBody 与 eai-response-http-status
     */
    public Map<String, Object> execute() {
        return decentralization(DWServiceContext.getContext().getRequestHeader(), false);
    }

    /**
     * 将回调报文 POST 到原请求的 digi-callback-url(没有时为 digi-callback-servicenameurl，再没有时为 ESP 服务器)，
     * 并转发原请求的 digi-callback-* 等 header
     *
     * @param requestHeader 原请求的 header
     * @param isLmcLog      是否将回调的结果写入日志
     * @return 回调的响应：headers、messageBody 与 eai-response-http-status
     */
    public Map<String, Object> decentralization(Map<String, Object> requestHeader, boolean isLmcLog) {
        Map<String, String> headers = new HashMap<>();
        // The identity headers are written first. digi-srvver is eai.host.ver and is null when
        // that key is unset.
        headers.put("digi-reqid", digiReqid);
        headers.put("digi-srvcode", digiSrvcode);
        headers.put("digi-srvver", DWEAIProperties.getProperties().getHostVer());
        if (digiDatakey != null) {
            headers.put("digi-datakey", digiDatakey);
        }
        // Custom headers, then custom-callback headers, overwrite the identity headers on equal
        // keys, because put replaces values.
        headers.putAll(customHeader);
        headers.putAll(customCallbackHeader);
        // Request headers only fill keys that are still absent, so they never override the values
        // above. Null values are skipped. Only keys with the digi-callback- prefix, the chain
        // prefix, or an entry on the whitelist are forwarded. Example: routerkey=r1 is copied and
        // x-trace is dropped. Matching is case-sensitive.
        requestHeader.forEach((key, value) -> {
            if (value != null && (key.startsWith("digi-callback-") || key.startsWith(DWServiceChainUtils.HEADER_KEY_PREFIX)
                    || CALLBACK_HEADER_WHITELIST.contains(key))) {
                headers.putIfAbsent(key, value.toString());
            }
        });
        // The parent reqid defaults to this callback's own reqid when the request did not carry
        // one.
        headers.putIfAbsent("digi-callback-parent-reqid", digiReqid);
        // Written last, so it replaces any value already stored under "Content-Type".
        headers.put("Content-Type", "application/json;charset=UTF-8");
        // The target is digi-callback-url, then digi-callback-servicenameurl, then eai.server.url.
        // The fallback is evaluated even when a header is present.
        Object url = requestHeader.getOrDefault("digi-callback-url",
                requestHeader.getOrDefault("digi-callback-servicenameurl", DWEAIProperties.getProperties().getServerUrl()));
        try {
            HttpRequestModel requestModel = IAMHttpRequester.getHttpRequestModel();
            requestModel.setUrl(String.valueOf(url));
            requestModel.setRequestHeader(headers);
            requestModel.setRequestBody(DWGsonProvider.getGson().toJson(result, DWEAIResult.class));
            HttpResponseModel responseModel = HttpRequester.submitRequest(requestModel);
            // Logging happens only when isLmcLog is true, after the response has arrived.
            if (isLmcLog) {
                log.info(String.format("[DWEAICallback] reqid: %s, callback url: %s, http status: %d, response: %s",
                        digiReqid, url, responseModel.getHttpStatusCode(), responseModel.getResponseBody()));
            }
            // HTTP error statuses are returned in this map, not thrown, so callers must check
            // eai-response-http-status themselves.
            Map<String, Object> response = new HashMap<>();
            response.put("headers", responseModel.getResponseHeader());
            response.put("messageBody", responseModel.getResponseBody());
            response.put("eai-response-http-status", responseModel.getHttpStatusCode());
            return response;
        } catch (Exception e) {
            // Any failure while building or sending the request becomes DWRuntimeException naming
            // the URL, with the original error as its cause.
            throw new DWRuntimeException("EAI callback to " + url + " failed", e);
        }
    }

    public void setDigiDatakey(String digiDatakey) {
        this.digiDatakey = digiDatakey;
    }

    public void setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
    }

    /**
     * Returns the live map, so entries added by callers are sent with the next callback.
     */
    public Map<String, String> getCustomCallbackHeader() {
        return customCallbackHeader;
    }

    public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
    }
}
