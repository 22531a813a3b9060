package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWRestfulParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.json.gson.DWJsonViewGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("bio")
public class GatewayController {

	@Autowired
	private DWContainerContext containerContext;

	/**
	 * 将服务上下文的请求路径更换为RESTFul形式的地址。<br>
	 * 从{@link DWTargetAPI#getHeader()#getModuleName()}获取模块信息；<br>
	 * 使用{@link DWTargetAPI#getHeader()#getServiceName()}获取服务信息；<br>
	 * 使用{@link DWTargetAPI#getMethod()#getMethodName()}获取方法名称；<br>
	 * 替换{@link  DWServiceContext#setRequestURI(String)}的值。<br>
	 * 值为：/restful/service/{moduleName}/{serviceName}/{methodName}这一格式。
	 * @param targetAPI 目标API
	 */
	private void updateServiceContextRequestURI(DWTargetAPI targetAPI) {

		// Example: module "sys", service "UserService" and method "get" give
		// "/restful/service/sys/UserService/get"; a null name is concatenated as the text "null".
		String moduleName = targetAPI.getHeader().getModuleName();
		String serviceName = targetAPI.getHeader().getServiceName();
		String methodName = targetAPI.getMethod().getMethodName();

		DWServiceContext.getContext().setRequestURI("/restful/service/" + moduleName + "/" + serviceName + "/" + methodName);

	}
	/**
	 * API接口标准执行方式（服务函数中通过{@link DWServiceContext#getProfile()} 获取参数值）。<br>
	 * 
	 * @return ResponseEntity
	 * @throws Exception
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.PATCH, RequestMethod.PUT, RequestMethod.DELETE}, path = "/restful/service/**")
	public Object execute() throws Exception {

		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();

		// These attributes are read, not created, here, so the handler depends on them being
		// present on the request.
		DWTargetAPI api = (DWTargetAPI) httpRequest.getAttribute("targetAPI");
		DWParameters apiParameters = (DWParameters) httpRequest.getAttribute("targetParameters");

		/**
		 * 更新服务上下文中的RequestURI。
		 */
		this.updateServiceContextRequestURI(api);

		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		// The container always receives a map, never null.
		if (profile == null) {
			profile = Collections.emptyMap();
		}

		// Runs before invoke and before the result handler, so whatever it records for this method
		// is in place for both steps.
		DWJsonViewGsonProvider.initCurrentViewInfo(api.getMethod().getMethod());

		Object result = containerContext.invoke(api, apiParameters, profile);

		// The handler may return a different object, so the processed value replaces the raw
		// result.
		DWResultHandler handler = DWResultHandlerList.getInstance();

		result = handler.process(result);

		// Read only after invoke, so headers the service added to the context during the call are
		// included.
		Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();

		HttpHeaders responseHeaders = new HttpHeaders();
		// getOrDefault substitutes "" only for absent keys, which cannot occur while iterating
		// keySet, so a stored null value is sent as the text "null".
		for (String key : headerMap.keySet()) {
			responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
		}

		// Also read after the call, so the service can choose the HTTP status through the context.
		int statusCode = DWServiceContext.getContext().getStatusCode();
		return ResponseEntity.status(statusCode).headers(responseHeaders).body(result);

	}

	/**
	 * 使用RESTFul Uri形式的请求 <br>
	 * 
	 * @return ResponseEntity
	 * @throws Exception
	 */
	@RequestMapping(path = "/restful/standard/**")
	public Object restful() throws Exception {

		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		if (profile == null) {
			profile = Collections.emptyMap();
		}

		DWTargetAPI api = (DWTargetAPI) httpRequest.getAttribute("targetAPI");
		// Unlike execute, the request URI is not rewritten here, and the parameters are cast to
		// the RESTful type.
		DWRestfulParameters restfulParameters = (DWRestfulParameters) httpRequest.getAttribute("targetParameters");

		DWJsonViewGsonProvider.initCurrentViewInfo(api.getMethod().getMethod());

		// The rest of the flow matches execute: invoke, process, then copy the context's headers
		// and status.
		Object result = containerContext.invoke(api, restfulParameters, profile);

		DWResultHandler handler = DWResultHandlerList.getInstance();

		result = handler.process(result);

		Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();

		HttpHeaders responseHeaders = new HttpHeaders();
		for (String key : headerMap.keySet()) {
			responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
		}

		int statusCode = DWServiceContext.getContext().getStatusCode();
		return ResponseEntity.status(statusCode).headers(responseHeaders).body(result);

	}

}
