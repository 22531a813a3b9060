/*
 * Handles a POST to the tenant expiry notice path, which stops scheduled services for this
 * application. The body's "params" map must hold an appId equal to the "appName" system property,
 * or a DWBusinessException is thrown before any event runs. When schedule events are registered,
 * beforeProcess first puts a profile holding the appId into DWServiceContext, because
 * DWScheduleEventImpl forwards that profile. Each event then runs in registered order, and
 * exceptions are captured as failed results. Unlike initialization, failures do not throw: the
 * success flag and results are wrapped, passed through the result handler, and returned with
 * status 200.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.event.DWScheduleEvent;
import com.drarenor.gateway.event.DWScheduleEventConfig;
import com.drarenor.gateway.event.DWScheduleEventParameters;
import com.drarenor.gateway.event.DWScheduleEventResult;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 该Controller实现定时服务函数
 *

 */
@RestController
public class DWTenantScheduleController {

	private static Log log = LogFactory.getLog(DWTenantScheduleController.class);
	
	/**
	 * 停用定时服务
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(method =RequestMethod.POST, path =DWScheduleEventConfig.PATH_SCHEDULE_STOP)
	public Object stopSchedule() throws Exception {
		
		// receive input parameters
		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
		DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
		String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
		// create input parameters object
		DWScheduleEventParameters orgParameters = new DWScheduleEventParameters(body);
		// params in request body
		Map<String,Object> originalParams = new HashMap<String,Object>();
		// appId in properties
		String appIdInConfig = System.getProperty("appName");
		if(orgParameters != null) {
			// The appId check reads the "params" object of the body, not its top level.
			originalParams = (Map<String, Object>) orgParameters.getPararmeters().get("params");
			if(originalParams.containsKey("appId")) {
				// appId in request body
				String appIdInBody = (String)originalParams.get("appId");
				// Example: with appName "app1" and a body appId of "app2", the request is rejected
				// with "request body appId(app2) not equal to app1".
				if(!appIdInConfig.equals(appIdInBody)) {
					throw new DWBusinessException("request body appId("+appIdInBody+") not equal to "+appIdInConfig);
				}
			}else {
				// A body whose params lack an appId key is rejected without running any event.
				throw new DWBusinessException("request body no appId");
			}
		}
		
		// get result handler
		DWResultHandler handler = DWResultHandlerList.getInstance();
		// default result message
		String resultMessage = "done!";
		// default result is not success
		boolean success = false;
        // result list need input in dw handler
		List<DWScheduleEventResult> resultList = new ArrayList<DWScheduleEventResult>();
		// 查询到所有注册的定时服务函数
		List<DWScheduleEvent> eventList = DWScheduleEventConfig.getEventList();
		// 如果定时服务函数已经注册
		if(eventList.size() > 0) {
			// 设置session信息
			beforeProcess(appIdInConfig);
			// 执行所有的定时服务函数
			for (DWScheduleEvent event : eventList) {
				try {
					// Each event receives the whole original parameters object, not only the
					// extracted params map.
					DWScheduleEventResult result = event.doInvoke(orgParameters);
					resultList.add(result);
					continue;
				} catch (Exception e) {
					// A failing event is logged and recorded, and the remaining events still run.
					log.error(event.getClass().getName() + ".stop exception occured!", e);
					DWScheduleEventResult result = new DWScheduleEventResult(event, e);
					resultList.add(result);
				}
			}
			// 设置执行结果
			success = !resultList.stream().anyMatch(item -> item.isSuccess() == false);
		// 如果不存在注册的定时服务函数
		}else {
			// With no registered events, success stays false, so the response reports failure with
			// this message and an empty result list, still under HTTP 200.
			resultMessage = "No DWScheduleEvent registered";
		}
		// build DWServiceResult object
		Object finalResult = DWServiceResultBuilder.build(success, resultMessage, resultList);
		// output object for result handler
		finalResult = handler.process(finalResult);
		// set additional header response
		Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
		HttpHeaders responseHeaders = new HttpHeaders();
		for (String key : headerMap.keySet()) {
			responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
		}
		return ResponseEntity.ok().headers(responseHeaders).body(finalResult);
	}
	
	/**
	 * 为所有的定时服务函数设置session信息，保证外部定时服务调用能够不抛出异常
	 * @param appId
	 * @throws Exception
	 */
	private void beforeProcess(String appId) throws Exception {
		// judge if appId有效
		if(StringUtils.isBlank(appId)) {
			// A blank configured name still produces a non-empty appId in the profile.
			appId = "dummy";
		}
		// set session data for scheduleEventDispatcher
		Map<String, Object> profile = new HashMap<String,Object>();
		profile.put("appId", appId);
		// Replaces the whole profile of the current service context; DWScheduleEventImpl reads it
		// and passes it to the DWSys call.
		DWServiceContext.getContext().setProfile(profile);
	}
	
	
}
