/*
 * Handles the POST initialization endpoint: it reads the raw request body, parses it into
 * init-event parameters, checks tenantSid and goodsCode, then runs only those registered
 * initialization events whose source app id equals goodsCode. Each event's source app id comes
 * from the jar or directory its class was loaded from. In modular mode the module-path pattern is
 * tried first, and the simplified group lookup is used otherwise or when that finds nothing. Event
 * failures are logged and collected, and any failed result turns the whole call into a
 * DWBusinessException carrying every result. Otherwise the results are wrapped, passed to the
 * shared result handler and returned with headers from the service context.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.event.DWInitEntryPointConfig;
import com.drarenor.gateway.event.DWInitEventParameters;
import com.drarenor.gateway.event.DWInitEventResult;
import com.drarenor.gateway.event.DWInitializationEvent;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 初始化事件对外接口
 */
@RestController
public class DWInitializationController {

	private static Log log = LogFactory.getLog(DWInitializationController.class);

	/**
	 * Captures the single path segment right after '/application/module/', and the whole path must
	 * end in '.jar'; for example '/x/application/module/sales/lib/a.jar' gives 'sales', and
	 * because the leading '.*' is greedy the last such segment wins when a path holds several.
	 */
	private static final String MODULAR_PATH_PATTERN = ".*/application/module/([^/]+)/.*\\.jar";

	@RequestMapping(method = RequestMethod.POST, path = DWInitEntryPointConfig.API_INITIALIZATION)
	public Object initialize() throws Exception {

		// 0.取得requst body
		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
		DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
		String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);

		// 1.解析parameters
		DWInitEventParameters parameters = new DWInitEventParameters(body);
		try {
			// Called only to check that the tenant sid can be read; on failure the raw tenantSid
			// text is put into the message so the caller sees the bad value.
			parameters.getTenantSid();
		} catch (Exception e) {
			throw new DWRuntimeException(String.format("please check tenantSid(actual value=%s) parameter", parameters.getTenantSidString()), e);
		}
		// 2.取得事件处理list
		DWResultHandler handler = DWResultHandlerList.getInstance();
		List<DWInitializationEvent> eventList = DWInitEntryPointConfig.getInitEventList();

		List<DWInitEventResult> resultList = new ArrayList<>();


		// 3.执行事件process
		if(!StringUtils.hasText(parameters.getGoodsCode())){
			throw new DWRuntimeException(String.format("Parameter 'goodsCode' is required, request body:%s", body));
		}
		// goodsCode is the app id to match; events whose location resolves to a different or empty
		// id are dropped.
		eventList = filterInitializationEvents(parameters.getGoodsCode(), eventList);
		if(CollectionUtils.isEmpty(eventList)){
			throw new DWRuntimeException(String.format("No initialization events matching this appId '%s'", parameters.getGoodsCode()));
		}
		// Events run in list order, and one failing event does not stop the rest, so each event
		// adds exactly one result.
		for (DWInitializationEvent event : eventList) {
			try{
				// 单一事件process
				DWInitEventResult result = event.onInitialize(parameters);
				resultList.add(result);
			}catch (Exception e){
				log.error(event.getClass().getName()+".onInitialize exception occured!", e);
				DWInitEventResult result = new DWInitEventResult(event, e) ;
				resultList.add(result);
			}
		}


		// 4. 构建返回数据
		boolean success = !resultList.stream().anyMatch(item -> !item.isSuccess());
		// success is true only if every result reports success; the list cannot be empty here
		// because of the emptiness check above.
		if(!success){
			DWBusinessException exception = new DWBusinessException("initialize has error occured, please check logs for details.");
			// The full result list, failed and successful entries alike, travels with the
			// exception under 'result'.
			exception.getInstructors().put("result",resultList);
			throw exception;
		}
		// The built result then goes through the shared result handler before it is returned.
		Object finalResult = DWServiceResultBuilder.build(success, "done!", resultList);

		// 5. 后置处理
		finalResult = handler.process(finalResult);

		// 6. 处理Response Header数据
		Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
		HttpHeaders responseHeaders = new HttpHeaders();
		// Copies each header that earlier processing stored in the service context onto the
		// response, turning each value into text with String.valueOf.
		for (String key : headerMap.keySet()) {
			responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
		}

		return ResponseEntity.ok().headers(responseHeaders).body(finalResult);

	}

	private List<DWInitializationEvent> filterInitializationEvents(String appId, List<DWInitializationEvent> eventList){
		if(!CollectionUtils.isEmpty(eventList)){
			// Matching uses Objects.equals on the app id resolved for each event's class location.
			return eventList.stream().filter(event -> Objects.equals(appId, locateInitEvent(event))).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	private String locateInitEvent(DWInitializationEvent event){
		// In modular mode the module-path match is tried first; an empty result falls through to
		// the simplified lookup, which is also the only lookup outside modular mode.
		if(DWModularModeUtils.getInstance().isModularMode()){
			String sourceAppId = parseModularInitEvent(event);
			if(StringUtils.hasText(sourceAppId)){
				return sourceAppId;
			}
		}
		return parseSimplifiedInitEvent(event);
	}

	private String parseSimplifiedInitEvent(DWInitializationEvent event){
		try{
			// The group is resolved from the URI of the class's code source; a missing group
			// yields the empty string, which never equals a goodsCode that has text.
			DWSimplifiedGroupLocationInfo groupLocationInfo = DWSimplifiedResourceUtils.getGroupName(event.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			if(!Objects.nonNull(groupLocationInfo)){
				return "";
			}
			return DWSourceAppAwareUtils.getSourceAppId(groupLocationInfo.getName());
		}catch (Exception e){
			// Any failure here, including a URI conversion error, propagates out of the filter and
			// aborts the whole request rather than skipping the event.
			throw new DWRuntimeException("Failed to parse simplified initialization event location info!",e);
		}
	}

	private String parseModularInitEvent(DWInitializationEvent event){
		URL listenerUrl = event.getClass().getProtectionDomain().getCodeSource().getLocation();
		// An absent location or blank path gives the empty string, which can never match the
		// required goodsCode.
		if(!Objects.nonNull(listenerUrl) || !StringUtils.hasText(listenerUrl.getPath())){
			return "";
		}
		String moduleName = matchAndExtractModuleName(listenerUrl.getPath());
		if(StringUtils.hasText(moduleName)){
			return DWSourceAppAwareUtils.getSourceAppId(moduleName);
		}
		return "";
	}

	private String matchAndExtractModuleName(String jarPath){
		// Backslashes are turned into '/' first so Windows-style jar paths can still match the
		// pattern.
		String normalized =  FilenameUtils.separatorsToUnix(jarPath);
		if(normalized.matches(MODULAR_PATH_PATTERN)){
			// 提取模块名称
			return normalized.replaceAll(MODULAR_PATH_PATTERN, "$1");
		}
		return "";
	}
}
