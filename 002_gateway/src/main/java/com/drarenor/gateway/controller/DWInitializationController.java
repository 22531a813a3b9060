/*
 * Handles a POST to the initialization path by reading the request body as UTF-8 and wrapping it
 * in init parameters. It then runs every registered initialization event in the order
 * DWInitEntryPointConfig returns them. Each event's outcome, including a thrown exception, becomes
 * a DWInitEventResult, so later events still run. If any result reports failure, the call fails
 * with a DWBusinessException that carries all the results. Otherwise the results are wrapped by
 * DWServiceResultBuilder, passed through the result handler, and returned with headers copied from
 * the service context.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.event.DWInitEntryPointConfig;
import com.drarenor.gateway.event.DWInitEventParameters;
import com.drarenor.gateway.event.DWInitEventResult;
import com.drarenor.gateway.event.DWInitializationEvent;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 该Controller实现程序初始化调用入口
 *
 */
@RestController
public class DWInitializationController {

	private static Log log = LogFactory.getLog(DWInitializationController.class);
	@Autowired
	Environment environment;

	@RequestMapping(method = RequestMethod.POST, path = DWInitEntryPointConfig.API_INITIALIZATION)
	public Object initialize() throws Exception {
		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
		DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
		// parameters in request body
		String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
		// The same parameters object goes to every event, so a value one event caches in it, such
		// as the goods code, is already set for later events.
		DWInitEventParameters parameters = new DWInitEventParameters(body);
		// get result handler
		DWResultHandler handler = DWResultHandlerList.getInstance();
		// get all initialization event
		List<DWInitializationEvent> eventList = DWInitEntryPointConfig.getInitEventList();
		List<DWInitEventResult> resultList = new ArrayList<DWInitEventResult>();
		// invoke all initialization event(s)...
		for (DWInitializationEvent event : eventList) {
			try {
				// The event's own result is kept as returned, and its isSuccess later decides the
				// overall outcome.
				DWInitEventResult result = event.onInitialize(parameters);
				resultList.add(result);
				continue;
			} catch (Exception e) {
				// A thrown exception is logged with the event class name and turned into a failed
				// result instead of ending the loop.
				log.error(event.getClass().getName() + ".onInitialize exception occured!", e);
				DWInitEventResult result = new DWInitEventResult(event, e);
				resultList.add(result);
			}
		}
		// check if any event's result is error
		boolean success = !resultList.stream().anyMatch(item -> item.isSuccess() == false);
		if (!success) {
			DWBusinessException exception = new DWBusinessException(
					"initialize has error occured, please check logs for details.");
			// All results, successful ones included, are attached under "result" so the caller can
			// see which event failed.
			exception.getInstructors().put("result", resultList);
			throw exception;
		}
		// build DWServiceResult object
		Object finalResult = DWServiceResultBuilder.build(success, "done!", resultList);
		// output object for result handler
		finalResult = handler.process(finalResult);
		// set additional header response
		Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
		HttpHeaders responseHeaders = new HttpHeaders();
		// Copies every entry of the service context's response header map into the HTTP response,
		// turning each value into text with String.valueOf.
		for (String key : headerMap.keySet()) {
			responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
		}
		return ResponseEntity.ok().headers(responseHeaders).body(finalResult);
	}
}
