/*
 * Handles a POST that updates data sources. It reads the raw request body and requires that its
 * "params" map carry an appId equal to this service's configured appId. Each configured data
 * source event then runs in turn, and a failing event adds a failed result instead of stopping the
 * loop. The combined result passes through the result handler and is returned as 200 OK, with
 * headers copied from the service context.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.event.DWDataSourceEvent;
import com.drarenor.gateway.event.DWDataSourceEventConfig;
import com.drarenor.gateway.event.DWDataSourceEventParameters;
import com.drarenor.gateway.event.DWDataSourceEventResult;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@RestController
public class DWTenantDataSourceController {

    private static Log log = LogFactory.getLog(DWTenantDataSourceController.class);

    private static final String KEY_APP_ID = "appId";

    /**
     * Configured application id from the appId property, which the body's appId must equal.
     */
    private String appId;

    @Value("${appId}")
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @RequestMapping(method = RequestMethod.POST, path = DWDataSourceEventConfig.PATH_DATASOURCE_UPDATE)
    public Object updateDataSource() throws Exception {

        // Reads the body through DWRequestWrapper, decoded as UTF-8; an empty or whitespace-only
        // body is rejected.
        HttpServletRequest httpRequest = HttpServerletUtil.getRequest();

        //original request parameters
        DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
        String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
        if(StringUtils.isBlank(body)){
            throw new DWBusinessException("body is null");
        }

        //原始入参对象
        DWDataSourceEventParameters orgParameters = new DWDataSourceEventParameters(body);

        //request body appId equal to config appId
        Map<String, Object> originalParams = (Map<String, Object>)orgParameters.getPararmeters().get("params");
        // A missing params map or missing appId key raises "no appId"; a present but different
        // value, including null, raises the mismatch error.
        if(originalParams != null && originalParams.containsKey(KEY_APP_ID)){
            String appIdInBody = (String)originalParams.get(KEY_APP_ID);
            if(!appId.equals(appIdInBody)){
                throw new DWBusinessException("request body appId(" + appIdInBody + ") not equal to " + appId);
            }
        }else{
            throw new DWBusinessException("request body no appId");
        }

        //処理後出力結果
        DWResultHandler handler = DWResultHandlerList.getInstance();

        List<DWDataSourceEventResult> resultList = new ArrayList<>();
        List<DWDataSourceEvent> eventList = DWDataSourceEventConfig.getEventList();
        // Events run in the order getEventList returns them, and all receive the same parsed
        // parameters object.
        for(DWDataSourceEvent event :eventList){

            try {
                DWDataSourceEventResult result = event.doInvoke(orgParameters);
                resultList.add(result);
            } catch (Exception e) {
                // An exception from one event is logged and recorded as that event's failed
                // result, so later events still run.
                log.error(event.getClass().getName() + ".doInvoke exception occured!", e);
                //if any exception, make fail result
                DWDataSourceEventResult result = new DWDataSourceEventResult(event, e);
                resultList.add(result);
            }
        }

        // Success is true only when no result reports failure; for example, three results with one
        // failed give false, and an empty list gives true.
        boolean success = !resultList.stream().anyMatch(item -> !item.isSuccess());

        Object finalResult = DWServiceResultBuilder.build(success, "done!", resultList);
        // The handler's return value replaces the built result as the response body.
        finalResult = handler.process(finalResult);

        //set response header
        Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
        HttpHeaders responseHeaders = new HttpHeaders();
        // Each context header is added with its value converted by String.valueOf.
        for(String key : headerMap.keySet()){
            responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
        }

        return ResponseEntity.ok().headers(responseHeaders).body(finalResult);
    }

}
