/*
 * Receives two tenant notices over POST, a user joining a tenant and an employee being disabled,
 * and turns each into an event published through the injected DWEventContext. Both share the same
 * body parsing, which adds the caller's 'appId' header as a one-element list. They also share the
 * same response building, which throws a DWBusinessException holding all results when any result
 * fails. Otherwise it returns the wrapped, post-processed results with headers from the service
 * context.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.event.DWEvent;
import com.drarenor.gateway.event.DWEventContext;
import com.drarenor.gateway.event.DWEventProcessResult;
import com.drarenor.gateway.event.DWTenantEmployeeDisabledEvent;
import com.drarenor.gateway.event.DWTenantUserJoinedEvent;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@RestController
public class DWTenantUserEmployeeController {

	@Autowired
	private DWEventContext dwEventContext;

	private static Log log = LogFactory.getLog(DWTenantUserEmployeeController.class);

	/**
	 * 用户关联租户事件入口url
	 */
	public static final String PATH_USER_JOINED = "/api/app/tenant/user/joined/notices";

	/**
	 * 员工被禁用事件入口url
	 */
	public static final String PATH_EMPLOYEE_DISABLED = "/api/app/tenant/employee/disabled/notices";

	/**
	 * 用户关联租户事件
	 */
	@RequestMapping(method = RequestMethod.POST, path = PATH_USER_JOINED)
	public Object onUserJoined() throws Exception {

		// The controller itself is passed as the event source, with the parsed body map as the
		// payload.
		DWTenantUserJoinedEvent joinedEvent = new DWTenantUserJoinedEvent(this, this.parseParameters());

		// The results of publishing come back as a list; an empty list counts as success in
		// buildStandardResult.
		List<DWEventProcessResult<DWTenantUserJoinedEvent>> resultList = this.dwEventContext.publishEvent(joinedEvent);

		return buildStandardResult(resultList);
	}

	/**
	 * 员工被禁用事件
	 */
	@RequestMapping(method = RequestMethod.POST, path = PATH_EMPLOYEE_DISABLED)
	public Object onEmployeeDisabled() throws Exception {

		DWTenantEmployeeDisabledEvent disabledEvent = new DWTenantEmployeeDisabledEvent(this, this.parseParameters());

		List<DWEventProcessResult<DWTenantEmployeeDisabledEvent>> resultList = this.dwEventContext
				.publishEvent(disabledEvent);

		return buildStandardResult(resultList);
	}

	private Map<String, Object> parseParameters() throws IOException {

		// 0.取得requst body
		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
		DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
		// The body is read as raw bytes and decoded as UTF-8 before parsing.
		String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);

		// 1.解析body 参数
		DWDefaultParameters parameters = new DWDefaultParameters(body);

		// 2. 加上原始的appId
		this.copyOriginAppIds(requestWrapper, parameters);

		// Returns the parameters' own map, so the appId added from the header is part of what the
		// event receives.
		return parameters.getPararmeters();
	}

	private <E extends DWEvent> ResponseEntity<Object> buildStandardResult(List<DWEventProcessResult<E>> resultList)
			throws Exception {

		// 3.取得事件处理list
		DWResultHandler handler = DWResultHandlerList.getInstance();

		// 4. 构建返回数据
		boolean success = !resultList.stream().anyMatch(item -> !item.isSuccess());
		// Any failed result aborts with an exception whose 'result' entry carries every result,
		// successful ones included.
		if(!success){
			DWBusinessException exception = new DWBusinessException("event has error occured, please check logs for details.");
			exception.getInstructors().put("result", resultList);
			throw exception;
		}

		// Reached only when all results succeeded, so success is always true here.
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
	 * 加上原始的appId
	 *
	 * @param requestWrapper
	 * @param parameters
	 */
	@SuppressWarnings({ "unchecked" })
	private void copyOriginAppIds(DWRequestWrapper requestWrapper, DWDefaultParameters parameters) {

		String originAppId = "";
		// The header value is assigned inside the condition and used only when it has
		// non-whitespace text; otherwise the parameters are left as parsed from the body.
		if (StringUtils.hasText(originAppId = requestWrapper.getHeader("appId"))) {
			List<String> appIds = new ArrayList<>();
			appIds.add(originAppId);
			// The header value is wrapped in a single-element list and stored under the same
			// 'appId' key the body may also use.
			parameters.put("appId", appIds);
		}

	}
}
