/*
 * Non-blocking variants of the two gateway paths, active under the "nio" profile. Each handler
 * gathers the target API, parameters and profile on the request thread and returns
 * ServiceInvoker's DeferredResult at once. Invocation, result processing and copying of headers
 * and status happen on the worker thread. The profile is passed as read, possibly null, because
 * ServiceInvoker substitutes an empty map.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWRestfulParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.utils.HttpServerletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@RestController
@Profile("nio")
public class GatewayNioController {

	@Autowired
	private ServiceInvoker serviceInvoker;

	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.PATCH, RequestMethod.PUT, RequestMethod.DELETE}, path = "/restful/service/**")
	public DeferredResult<Object> execute() throws Exception {

		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();

		// Read here on the request thread, before the hand-off, while the context for this request
		// is current.
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();

		DWTargetAPI api = (DWTargetAPI) httpRequest.getAttribute("targetAPI");
		DWParameters parameters = (DWParameters) httpRequest.getAttribute("targetParameters");

		// Returns before the service has run; Spring keeps the response open until the worker sets
		// a result or the timeout expires.
		DeferredResult<Object> deferredResult = serviceInvoker.service(api, parameters, profile);

		return deferredResult;
	}

	/**
	 * Without a method attribute this mapping accepts every HTTP method.
	 */
	@RequestMapping(path = "/restful/standard/**")
	public DeferredResult<Object> restful() throws Exception {

		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();

		DWTargetAPI api = (DWTargetAPI) httpRequest.getAttribute("targetAPI");
		DWRestfulParameters restfulParameters = (DWRestfulParameters) httpRequest.getAttribute("targetParameters");

		// RESTful parameters go through the restful entry point; otherwise the flow is the same as
		// execute.
		DeferredResult<Object> deferredResult = serviceInvoker.restful(api, restfulParameters, profile);

		return deferredResult;
	}

}
