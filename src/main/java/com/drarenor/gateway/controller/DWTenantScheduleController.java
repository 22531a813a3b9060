/*
 * Exposes POST endpoints that stop and start scheduling for a tenant. Both read the raw body and
 * require its 'params' map to carry an 'appId' equal to the app id configured for this service.
 * They then store that configured id, or 'dummy' when blank, as the service-context profile. After
 * that they call every registered schedule event in order, doInvoke for stop and doInvokeForActive
 * for start. Failures are logged and kept as results instead of aborting, and unlike the
 * initialization endpoint a failed result does not throw: the response is still 200 with the
 * overall success flag false.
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

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 对外租户调度停止/启动接口
 */
@RestController
public class DWTenantScheduleController {

	private static Log log = LogFactory.getLog(DWTenantScheduleController.class);

	/**
	 * Key looked up in the body's 'params' map and reused as the key in the service-context
	 * profile.
	 */
	private final static String KEY_APP_ID = "appId"; 
	private String appId = "";
	/**
	 * Injected from the 'appId' property; with the empty default, only a body appId of empty text
	 * passes the equality check.
	 */
	@Value("${appId:}")
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	@RequestMapping(method = RequestMethod.POST, path = DWScheduleEventConfig.PATH_SCHEDULE_STOP)
	public Object stopSchedule() throws Exception {

		// 0.取得requst body 并验证body对应appId关闭调度
		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
		DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
		String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
		// 1.解析parameters
		DWScheduleEventParameters orgParameters = new DWScheduleEventParameters(body);
		Map<String, Object> originalParams = new HashMap<>();
		if(orgParameters != null) {
			// 'params' must be a map inside the parsed body; when it is absent or lacks the appId
			// key the request is rejected before any event runs.
			originalParams = (Map<String, Object>)orgParameters.getPararmeters().get("params");
			if(originalParams != null && originalParams.containsKey(KEY_APP_ID)) {
				String appIdInBody = (String)originalParams.get(KEY_APP_ID);
				// Exact, case-sensitive comparison against the configured id; a mismatch rejects
				// the request.
				if(!appId.equals(appIdInBody))
					throw new DWBusinessException("request body appId("+appIdInBody+") not equal to "+appId);
			}else
				throw new DWBusinessException("request body no " + KEY_APP_ID);
		}
		// 2.取得事件处理list
		DWResultHandler handler = DWResultHandlerList.getInstance();
		// Must run before the events so they find the profile holding the app id in the service
		// context.
		beforeProcess(appId);
		List<DWScheduleEventResult> resultList = new ArrayList<>();
		
		List<DWScheduleEvent> eventList = DWScheduleEventConfig.getEventList();
		
		// 3.执行事件process
		for (DWScheduleEvent event : eventList) {
			// Each event receives the same parsed parameters; an exception is logged and replaced
			// by a result built from the event and the exception, and the loop continues.
			try{
				// 单一事件process
				DWScheduleEventResult result = event.doInvoke(orgParameters);
				resultList.add(result);
			}catch (Exception e){
				log.error(event.getClass().getName()+".stop exception occured!", e);
				DWScheduleEventResult result = new DWScheduleEventResult(event, e) ;
				resultList.add(result);
			}
		}
		
		// 4. 构建返回数据
		boolean success = !resultList.stream().anyMatch(item -> !item.isSuccess());
		// success is false if any result fails, and an empty event list counts as success; the
		// response is built either way rather than thrown.
		Object finalResult = DWServiceResultBuilder.build(success, "done!", resultList);

		// 5. 后置处理
		finalResult = handler.process(finalResult);

		// 6. 处理Response Header数据
		Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
		HttpHeaders responseHeaders = new HttpHeaders();
		// Copies each header stored in the service context onto the response, converting values
		// with String.valueOf.
		for (String key : headerMap.keySet()) {
			responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
		}

		return ResponseEntity.ok().headers(responseHeaders).body(finalResult);

	}

	/**
	 * Same validation, profile setup and result handling as stopSchedule, but each event is asked
	 * to activate its schedule through doInvokeForActive.
	 */
	@RequestMapping(method = RequestMethod.POST, path = DWScheduleEventConfig.PATH_SCHEDULE_START)
	public Object startSchedule() throws Exception {

		// 0.取得requst body
    	HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
		DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
		String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
		// 1.解析parameters
		DWScheduleEventParameters orgParameters = new DWScheduleEventParameters(body);
		Map<String, Object> originalParams = new HashMap<>();
		if(orgParameters != null) {
			originalParams = (Map<String, Object>)orgParameters.getPararmeters().get("params");
			if(originalParams != null && originalParams.containsKey(KEY_APP_ID)) {
				String appIdInBody = (String)originalParams.get(KEY_APP_ID);
				if(!appId.equals(appIdInBody))
					throw new DWBusinessException("request body appId("+appIdInBody+") not equal to "+appId);
			}else
				throw new DWBusinessException("request body no " + KEY_APP_ID);
		}
		// 2.取得事件处理list
		DWResultHandler handler = DWResultHandlerList.getInstance();
		// Sets the profile before the events run so they can read the app id from the service
		// context.
		beforeProcess(appId);
		List<DWScheduleEventResult> resultList = new ArrayList<>();
		
		List<DWScheduleEvent> eventList = DWScheduleEventConfig.getEventList();
		
		// 3.执行事件process
		for (DWScheduleEvent event : eventList) {
			// A failing event is logged and recorded as a result built from the event and the
			// exception, and the remaining events still run.
			try{
				// 单一事件process
				DWScheduleEventResult result = event.doInvokeForActive(orgParameters);
				resultList.add(result);
			}catch (Exception e){
				log.error(event.getClass().getName()+".stop exception occured!", e);
				DWScheduleEventResult result = new DWScheduleEventResult(event, e) ;
				resultList.add(result);
			}
		}
		
		// 4. 构建返回数据
		boolean success = !resultList.stream().anyMatch(item -> !item.isSuccess());
		// An empty event list gives success; failures only set the flag to false and never throw.
		Object finalResult = DWServiceResultBuilder.build(success, "done!", resultList);

		// 5. 后置处理
		finalResult = handler.process(finalResult);

		// 6. 处理Response Header数据
		Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
		HttpHeaders responseHeaders = new HttpHeaders();
		for (String key : headerMap.keySet()) {
			responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
		}

		return ResponseEntity.ok().headers(responseHeaders).body(finalResult);

	}
	/**
	 * 将appId写入服务上下文的profile(空白时使用dummy)
	 *
	 * @param appId
	 * @throws Exception
	 */
	private void beforeProcess(String appId) throws Exception{
		// Blank means null, empty or whitespace only; a new one-entry map holding the id is then
		// set as the context's profile.
		if(StringUtils.isBlank(appId))
			appId = "dummy";
		Map<String, Object> profile = new HashMap<>();
		profile.put(KEY_APP_ID, appId);
		DWServiceContext.getContext().setProfile(profile);
	}
}
