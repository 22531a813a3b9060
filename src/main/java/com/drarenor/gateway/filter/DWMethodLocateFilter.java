/*
 * Resolves a plain DW service request from its URI to a target API and parameters, or answers with
 * a JSON error. The context path is stripped and the URI is split on slashes: segment 3 is a
 * module alias, segment 4 a service or resource, and later segments name the method. doFilter runs
 * three steps in order: find the service header, build parameters from the content type and HTTP
 * method, then find the method. Each step writes its own error and signals failure with null (the
 * method step with a null API), after which doFilter returns without calling the chain.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWFileParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWQueryStringParameters;
import com.drarenor.app.container.DWRestfulParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.DWTargetInfo;
import com.drarenor.app.container.exceptions.DWHeaderNotFoundException;
import com.drarenor.app.container.exceptions.DWMethodNotFoundException;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWSimpleServiceLocationInfo;
import com.drarenor.gateway.http.DWRequestWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @ClassName DWMethodLocateFilter
 * @Description DWServices Method定位
 */
public class DWMethodLocateFilter implements Filter {

    /**
     * Injected by Spring rather than passed to a constructor, so this field is set only when the
     * filter is created as a Spring bean.
     */
    @Autowired
    private DWContainerContext containerContext;

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        //分解module service目标
        String requestURI = httpRequest.getRequestURI();
        //拔掉ContextPath
        if (requestURI.startsWith(httpRequest.getContextPath())) {
            // For example, /ctx/a/b/mod/order becomes /a/b/mod/order. An empty context path
            // matches startsWith, but replacing it changes nothing.
            requestURI = requestURI.replaceFirst(httpRequest.getContextPath(), "");
        }
        // The leading slash makes uriParts[0] empty. For example, /a/b/mod/order/list splits into
        // six parts: "", a, b, mod, order, list.
        String[] uriParts = requestURI.split("/");
        //通过uri比对service是否存在
        DWHeader header = getHeaderBySimpleRule(httpRequest, httpResponse, uriParts);
        if (header == null) {
            return;
        }

        // Created before the parameters are read, so body reads go through the wrapper, which is
        // also the object passed down the chain.
        DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
        DWParameters parameters = getParameters(httpRequest, requestWrapper, httpResponse);
        if (parameters == null) {
            return;
        }

        //method
        DWTargetInfo targetInfo = getMethodBySimpleRule(httpRequest, httpResponse, header, parameters, uriParts);

        // targetInfo itself is never null here; a null API means getMethodBySimpleRule has already
        // written the error.
        DWTargetAPI api = targetInfo.getTargetApi();
        if (api == null) {
            return;
        }
        request.setAttribute("targetAPI", api);
        request.setAttribute("targetParameters", targetInfo.getParameters());
        chain.doFilter(requestWrapper, response);
    }

    private DWParameters getParameters(HttpServletRequest request, DWRequestWrapper requestWrapper,
                                       HttpServletResponse response) throws IOException {
        DWParameters parameters = null;

        Optional<String> contentTypeOptional = Optional.ofNullable(request.getContentType());
        String contentType = contentTypeOptional.orElse("").toLowerCase();

        // The restful check comes first, so any URI containing /restful/standard/ gets
        // DWRestfulParameters regardless of its content type.
        if (request.getRequestURI().contains("/restful/standard/")) {
            String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
            Map<String, Object> queryParameters = new DWQueryStringParameters(request).getPararmeters();
            parameters = new DWRestfulParameters(request.getRequestURI(), request.getQueryString(), queryParameters, body);
        } else if (DWFilterUtils.isMultipartFormDataContentType(contentType)) {
            parameters = DWFilterUtils.getFormDataParameters(DWFileParameters.class, request, response);
        } else if (contentType.toLowerCase().contains("xml")) {
            String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
            DWServiceContext.getContext().setRequestBody(body);
            Map<String, Object> source = new HashMap<>();
            source.put("xml", body);
            parameters = new DWDefaultParameters(source);
        } else if ("get".equalsIgnoreCase(request.getMethod())) {
            parameters = new DWQueryStringParameters(request);
        } else {
            // Any other request, for example a JSON POST, passes the whole body text to
            // DWDefaultParameters and to the service context.
            String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
            DWServiceContext.getContext().setRequestBody(body);
            //todo depends on mime type
            parameters = new DWDefaultParameters(body);
        }
        return parameters;
    }

    private DWHeader getHeaderBySimpleRule(HttpServletRequest request, HttpServletResponse response, String[] uriParts) throws IOException {
        DWHeader header = null;
        String groupName = null;
        String serviceName = null;
        // case 0: 用模块别名+service名+方法名调用
        if (uriParts.length == 6 && "post".equalsIgnoreCase(request.getMethod())) {
            groupName = DWInnerInvocationUtils.getGroupNameByAlias(uriParts[3]);
            serviceName = uriParts[4];
            header = containerContext.getDWHeader(groupName, serviceName);
        }

        // case1: 每个resource对应一个controller -> uriParts.length >= 5
        if (header == null && uriParts.length >= 5) {
            groupName = DWInnerInvocationUtils.getGroupNameByAlias(uriParts[3]);
            String resource = uriParts[4];
            resource = StringUtils.capitalize(resource);
            serviceName = "I" + resource + "Service";
            header = containerContext.getDWHeader(groupName, serviceName);
        }

        // Placeholders fill the error when the URI has fewer than five segments and so names no
        // module or service.
        if (header == null) {
            // 回传错误
            groupName = groupName == null ? "unknown module" : groupName;
            serviceName = serviceName == null ? "unknown service" : serviceName;
            DWHeaderNotFoundException exception = new DWHeaderNotFoundException(groupName, serviceName);
            DWFilterUtils.failResponse(exception, response);
        }
        return header;
    }

    private DWTargetInfo getMethodBySimpleRule(HttpServletRequest request, HttpServletResponse response,
                                               DWHeader header, DWParameters parameters, String[] uriParts) throws IOException {
        String httpMethod = request.getMethod().toLowerCase();
        String methodName = null;
        DWTargetInfo targetInfo = null;
        DWTargetAPI api = null;
        DWParameters finalParameters = parameters;
        // case1: 根据简单规则methodName为httpMethod+接口名称
        if (uriParts.length >= 5) {
            methodName = httpMethod;
            if (uriParts.length > 5) {
                String[] subResourceArray = Arrays.copyOfRange(uriParts, 5, uriParts.length);
                for (String subResource : subResourceArray) {
                    methodName += StringUtils.capitalize(subResource);
                }
            }
            DWSimpleServiceLocationInfo locationInfo = new DWSimpleServiceLocationInfo(header, methodName, parameters);
            api = containerContext.getAPI(locationInfo);
            // Parameters are read back from locationInfo after the lookup, and these, not the
            // originals, become the targetParameters attribute.
            finalParameters = locationInfo.getParameters();
        }
        // case2: method直接是method名
        if (!DWTargetAPI.isValid(api) && uriParts.length == 6 && "post".equalsIgnoreCase(httpMethod)) {
            methodName = uriParts[5];
            DWSimpleServiceLocationInfo locationInfo = new DWSimpleServiceLocationInfo(header, methodName, parameters);
            api = containerContext.getAPI(locationInfo);
            finalParameters = locationInfo.getParameters();
        }

        if (!DWTargetAPI.isValid(api)) {
            //回传错误
            DWMethodNotFoundException e = new DWMethodNotFoundException(header.getModuleName(), header.getServiceName(), methodName, parameters);
            DWFilterUtils.failResponse(e, response);
            // Set to null because doFilter checks for null rather than calling isValid.
            api = null;
        }

        targetInfo = new DWTargetInfo(api, finalParameters);

        return targetInfo;
    }

    @Override
    public void destroy() {
    }
}
