/*
 * Runs container invocations on freshly started threads and reports through Spring DeferredResult.
 * Each public method builds a DeferredResult with the configured timeout and a timeout value
 * produced by the result handler. It captures the caller's DWServiceContext, starts a named thread
 * that reinstalls it, invokes the container, and completes the DeferredResult with the result or
 * the caught Throwable. restful and service also capture Spring's RequestAttributes and wrap the
 * result in a ResponseEntity with the context's headers and status. eai returns the processed
 * result directly and writes digi-srvver and digi-srvcode to the captured servlet response. All
 * captures happen before the thread starts, so callers must be on the request thread.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWRestfulParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.stereotype.Service;

@Service
public class ServiceInvoker {

	/**
	 * Passed through the result handler to build the body sent when the timeout expires.
	 */
	private final static String TIMEOUT_MESSAGE = "timeout";

	@Autowired
	private DWContainerContext containerContext;
	
	private String asyncTimeoutString = "120000";
	
	/**
	 * Setter injection from property serverAsyncTimeout; for example "30000" gives a 30-second
	 * limit.
	 */
	@Value("${serverAsyncTimeout:120000}")
	public void setAsyncTimeoutString(String asyncTimeoutString) {
		this.asyncTimeoutString = asyncTimeoutString;
	}

	public DeferredResult<Object> eai(DWTargetAPI api, String digiSrvver, DWParameters parameters, Map<String, Object> profile)
			throws Exception {
		DeferredResult<Object> deferredResult = this.getDeferredResult();
		// Taken on the request thread; the worker keeps the reference and writes headers to it
		// later.
		HttpServletResponse response = EaiInfoUtils.getResponse();
		DWServiceContext context = DWServiceContext.getContext();
		// A new thread is started for every call; no pool or limit applies.
		new Thread(() -> {
			try {
				// The worker thread does not carry the caller's context, so the captured one is
				// installed before invoke.
				DWServiceContext.setContext(context);
				Object result = DWResultHandlerList.getInstance().process(containerContext.invoke(api, parameters, profile == null ? Collections.emptyMap() : profile));
				// 超时后 response 已由容器完成，不再写入
				if (!deferredResult.isSetOrExpired()) {
					response.addHeader("digi-srvver", digiSrvver);
					// "000" is written on the success path and "100" in the catch block; nothing
					// else distinguishes the outcomes in the headers.
					response.addHeader("digi-srvcode", "000");
				}
				// Called even after expiry; Spring then ignores the value and keeps the timeout
				// result.
				deferredResult.setResult(result);
			} catch (Throwable e) {
				if (!deferredResult.isSetOrExpired()) {
					response.addHeader("digi-srvver", digiSrvver);
					response.addHeader("digi-srvcode", "100");
				}
				// Catching Throwable means errors as well as exceptions complete the request
				// instead of leaving it to time out.
				deferredResult.setErrorResult(e);
				e.printStackTrace();
			}
		}, getThreadName()).start();
		return deferredResult;
	}

	public DeferredResult<Object> restful(DWTargetAPI api, DWRestfulParameters restfulParameters,
			Map<String, Object> profile) throws Exception {
		DeferredResult<Object> deferredResult = this.getDeferredResult(); 
		DWServiceContext context = DWServiceContext.getContext();
		// Captured so that code using RequestContextHolder on the worker sees this request; eai
		// does not do this.
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		new Thread(() -> {
			try {
				DWServiceContext.setContext(context);
				RequestContextHolder.setRequestAttributes(requestAttributes);
				Object result = containerContext.invoke(api, restfulParameters,
						profile == null ? Collections.emptyMap() : profile);
				DWResultHandler handler = DWResultHandlerList.getInstance();
				result = handler.process(result);
				// Read after invoke, so headers and status set by the service during the call
				// reach the ResponseEntity.
				Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
				HttpHeaders responseHeaders = new HttpHeaders();
				for (String key : headerMap.keySet()) {
					responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
				}
				int statusCode = DWServiceContext.getContext().getStatusCode();
				deferredResult.setResult(ResponseEntity.status(statusCode).headers(responseHeaders).body(result));
			} catch (Throwable e) {
				deferredResult.setErrorResult(e);
				e.printStackTrace();
			}
		}, getThreadName()).start();
		return deferredResult;
	}

	/**
	 * Identical to restful except that it takes plain DWParameters.
	 */
	public DeferredResult<Object> service(DWTargetAPI api, DWParameters parameters, Map<String, Object> profile)
			throws Exception {
		DeferredResult<Object> deferredResult = this.getDeferredResult(); 
		DWServiceContext context = DWServiceContext.getContext();
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		new Thread(() -> {
			try {
				DWServiceContext.setContext(context);
				RequestContextHolder.setRequestAttributes(requestAttributes);
				Object result = containerContext.invoke(api, parameters,
						profile == null ? Collections.emptyMap() : profile);
				DWResultHandler handler = DWResultHandlerList.getInstance();
				result = handler.process(result);
				Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
				HttpHeaders responseHeaders = new HttpHeaders();
				for (String key : headerMap.keySet()) {
					responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
				}
				int statusCode = DWServiceContext.getContext().getStatusCode();
				deferredResult.setResult(ResponseEntity.status(statusCode).headers(responseHeaders).body(result));
			} catch (Throwable e) {
				deferredResult.setErrorResult(e);
				e.printStackTrace();
			}
		}, getThreadName()).start();
		return deferredResult;
	}

	private DeferredResult<Object> getDeferredResult() throws Exception {
		// Both values are computed per request when the DeferredResult is created, so the timeout
		// body passes through the handler each time.
		long timeout = getTimeout();
		Object timeoutResult = getTimeoutResult();
		DeferredResult<Object> deferredResult = new DeferredResult<>(timeout, timeoutResult);
		return deferredResult;
	}
 	private Object getTimeoutResult() throws Exception {
		DWResultHandler handler = DWResultHandlerList.getInstance();
		return handler.process(TIMEOUT_MESSAGE);
	}

	private long getTimeout() {
		// A non-numeric setting throws NumberFormatException here, so the public methods fail
		// before any worker starts.
		return Long.valueOf(asyncTimeoutString);
	}

	private String getThreadName() {
		// A random UUID gives each worker a distinct name, such as "DWWorker-" followed by 36
		// characters.
		return "DWWorker-" + UUID.randomUUID().toString();
	}
 
}
