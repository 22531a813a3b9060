package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWRestfulHeader;
import com.drarenor.app.container.DWRestfulParameters;
import com.drarenor.app.container.restful.DWRestfulRequestInfo;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.restful.DWRestfulRequest;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务的restful方法接口定位
 */
@RestController
@Profile("bio")
public class GatewayController {

    /**
     * Executes the service call for both endpoints: invoke for the service path and invokeRestful
     * for the standard path.
     */
    @Autowired
    private DWContainerContext containerContext;

    /**
     * 服务的restful方法接口定位
     * @return 经result handler处理后的返回结果
     * @throws Exception
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.PATCH, RequestMethod.PUT, RequestMethod.DELETE}, path = "/restful/service/**")
    public Object execute() throws Exception{
        //取得http request
        HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
        //取得各项服务参数
        String moduleName = (String)httpRequest.getAttribute("moduleName");
        // Values are used as stored in request attributes; none is parsed from the URL here, and
        // an absent attribute is passed on as null.
        String serviceName = (String)httpRequest.getAttribute("serviceName");
        String methodName = (String)httpRequest.getAttribute("methodName");
        DWParameters parameters = (DWParameters)httpRequest.getAttribute("DWParameters");
        //取得DWServiceContext的profile
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        // A missing profile becomes an immutable empty map so the container is never handed null.
        if(profile == null) {
            profile = Collections.emptyMap();
        }
        //进入服务的invoker讨论！
        Object result = containerContext.invoke(moduleName, serviceName, methodName, parameters, profile);
        //进入result-handler-spi的result process
        DWResultHandler handler = DWResultHandlerList.getInstance();
        //执行process
        result = handler.process(result);

        //=======================================
        //取得结果结束，来为http response补齐header与body
        //=======================================

        //从DWServiceContext取得response header的值，并设定到http response header
        Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
        // Each response header value is converted with String.valueOf, so non-string values such
        // as numbers are written in their text form; the status is always 200 when invoke returns,
        // and exceptions propagate out of the handler.
        HttpHeaders responseHeaders = new HttpHeaders();
        for(String key : headerMap.keySet()){
            responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
        }
        //将result塞入http response body
        return ResponseEntity.ok().headers(responseHeaders).body(result);
    }

    /**
     * 服务的restful方法接口定位
     * @return 经result handler处理后的返回结果
     * @throws Exception
     */
    @RequestMapping(path = "/restful/standard/**")
    public Object restful() throws Exception{
        //取得http request
        HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
        //取得各项服务参数
        DWRestfulHeader header = (DWRestfulHeader)httpRequest.getAttribute("DWHeader");
        DWMethod method = (DWMethod)httpRequest.getAttribute("DWMethod");
        String moduleName = (String)httpRequest.getAttribute("moduleName");
        String serviceName = (String)httpRequest.getAttribute("serviceName");
        //取得request的url参数
        DWRestfulRequestInfo restfulRequestInfo = (DWRestfulRequestInfo)httpRequest.getAttribute("DWRestfulRequestInfo");
        //取得pathVariable 与 requestParam
        Map<String, Object> pathVariable = restfulRequestInfo.getPathVariable();
        // The DWRestfulRequestInfo attribute must be present; its path variables and request
        // parameters go unchanged into DWRestfulRequest.
        Map<String, Object> requestParam = restfulRequestInfo.getRequestParam();
        //取得request的body参数
        DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
        // The raw body bytes are taken through DWRequestWrapper rather than read directly from the
        // request stream.
        byte[] body = requestWrapper.getBody(); //取得body
        //组合DWRestfulRequest
        String path = (String)httpRequest.getAttribute("path");
        String queryString = (String)httpRequest.getAttribute("queryString");
        // path and queryString also come from attributes rather than from the servlet request's
        // own URL methods.
        DWRestfulRequest restfulRequest = new DWRestfulRequest(body, path, queryString, pathVariable, requestParam);
        //取得DWServiceContext的profile
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        if(profile == null) {
            profile = Collections.emptyMap();
        }
        //组装DWRestfulParameters
        DWRestfulParameters restfulParameters = new DWRestfulParameters(method, httpRequest, restfulRequest);

        //进入服务的invoker讨论！
        Object result = containerContext.invokeRestful(header, moduleName, serviceName, restfulParameters, profile);
        //进入result-handler-spi的result process
        DWResultHandler handler = DWResultHandlerList.getInstance();
        //执行process
        result = handler.process(result);

        //=======================================
        //取得结果结束，来为http response补齐header与body
        //=======================================

        //从DWServiceContext取得response header的值，并设定到http response header
        Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
        // Header copying and the 200 response mirror execute, so a normal return from
        // invokeRestful always yields status 200 and failures surface only as thrown exceptions.
        HttpHeaders responseHeaders = new HttpHeaders();
        for(String key : headerMap.keySet()){
            responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
        }
        //将result塞入http response body
        return ResponseEntity.ok().headers(responseHeaders).body(result);
    }

}
