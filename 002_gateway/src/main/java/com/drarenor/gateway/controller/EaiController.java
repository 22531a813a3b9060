/*
 * Serves EAI traffic and registration queries, and is active only under the "bio" Spring profile.
 * The /eai and /eai/callback handlers read the header, method, module and service from request
 * attributes. They pack the digi- headers and the raw body into parameters through
 * getDWParameters, call containerContext.invokeEai, and stamp digi-srvver and digi-srvcode on the
 * response. /eai/syncProd chooses getProdRegInfo or getSrvRegInfo from the name in the
 * digi-service header JSON. Request and response come from the thread-bound RequestContextHolder,
 * and dw-eai.properties is re-read on every call.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.service.DWServiceContext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
@Profile("bio")
public class EaiController {

	/**
	 * Runs the EAI invocation and supplies the list of EAI service names used in the service
	 * registration reply.
	 */
	@Autowired
	private DWContainerContext containerContext;
	
	/**
	 * Supplies local.server.port, which becomes the port in the advertised restful address.
	 */
	@Autowired 
	Environment environment;
	
	/**
	 * Has exactly the same body as eai(), so both paths dispatch the same way and set the same
	 * response headers.
	 */
	@RequestMapping(method = RequestMethod.POST, path = "/eai/callback")
	public Object callback() throws Exception {
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();
		
		//invoke java method
		DWHeader header = (DWHeader)request.getAttribute("DWHeader");
		DWMethod method = (DWMethod)request.getAttribute("DWMethod");
		String moduleName = (String)request.getAttribute("moduleName");
		String serviceName = (String)request.getAttribute("serviceName");
		// A missing profile becomes an empty map, so invokeEai never receives null for it.
		Map<String,Object> profile = DWServiceContext.getContext().getProfile();
		if(profile == null) {
			profile = Collections.emptyMap();
		}
		DWDefaultParameters invokeParameters = getDWParameters(request);
		Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
		// The version is read before the try so that both the success branch and the failure
		// branch can echo it.
		String digiSrvver = properties.getProperty("eai.host.ver");
		Object result = null;
		try {
			// The status code is "000" when invokeEai returns and "100" on any Throwable; the
			// throwable is rethrown unchanged, so the version and failure code are set before
			// outer error handling runs.
			result = containerContext.invokeEai(header, method, moduleName, serviceName, invokeParameters, profile);
			response.addHeader("digi-srvver", digiSrvver);
			response.addHeader("digi-srvcode", "000");
		} catch (Throwable throwEx) {
			response.addHeader("digi-srvver", digiSrvver);
			response.addHeader("digi-srvcode", "100");
			throw throwEx;
		} 	
		
		return result;
	}
	
	/**
	 * Uses the same attribute lookups, parameter building and status headers as callback().
	 */
	@RequestMapping(method = RequestMethod.POST, path = "/eai")
	public Object eai() throws Exception {
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();
		
		//invoke java method
		DWHeader header = (DWHeader)request.getAttribute("DWHeader");
		DWMethod method = (DWMethod)request.getAttribute("DWMethod");
		String moduleName = (String)request.getAttribute("moduleName");
		String serviceName = (String)request.getAttribute("serviceName");
		Map<String,Object> profile = DWServiceContext.getContext().getProfile();
		if(profile == null) {
			profile = Collections.emptyMap();
		}
		DWDefaultParameters invokeParameters = getDWParameters(request);
		Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
		String digiSrvver = properties.getProperty("eai.host.ver");
		Object result = null;
		try {
			result = containerContext.invokeEai(header, method, moduleName, serviceName, invokeParameters, profile);
			response.addHeader("digi-srvver", digiSrvver);
			response.addHeader("digi-srvcode", "000");
		} catch (Throwable throwEx) {
			response.addHeader("digi-srvver", digiSrvver);
			response.addHeader("digi-srvcode", "100");
			throw throwEx;
		} 
		
		return result;
	}
		
	@RequestMapping(method = RequestMethod.POST, path = "/eai/syncProd")
	public Object syncProd() throws Exception {
		HttpServletRequest request = getRequest();
		String digiService = request.getHeader("digi-service");
    	// A missing or non-JSON digi-service header makes this constructor throw, and getString
    	// throws if the name key is absent.
    	JSONObject digiServiceJo = new JSONObject(digiService);
    	String name = digiServiceJo.getString("name");
    	
    	Map<String,Object> result = new HashMap<String,Object>();
    	// An unrecognised name falls to default and returns an empty map, still with the action
    	// and content-type headers.
    	switch(name) {
			case "getProdRegInfo": 
				result = getProdRegInfo();
				break;
			case "getSrvRegInfo":
				result = getSrvRegInfo();
				break;
			default:
				break;
		}
    	
		// These headers are added only after dispatch succeeds; if a registration helper throws,
		// none are set.
		HttpServletResponse response = getResponse();
		response.addHeader("action", "reg");
		response.addHeader("Content-Type","application/json; charset=UTF-8");
		
		return result;
	}

	public Map<String,Object> getProdRegInfo() throws Exception {
		Map<String,Object> result = new HashMap<String, Object>();
		String ip = getIP();
		String port = environment.getProperty("local.server.port");
		String offset = getTimezoneOffset();

		Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
		String prod = properties.getProperty("eai.host.prod");
		String ver = properties.getProperty("eai.host.ver");
		String id = properties.getProperty("eai.host.id");
		String uid = properties.getProperty("eai.host.uid");
		// The optional settings default to "" and are added below only when not blank, so absent
		// or whitespace-only values are left out of the host map.
		String retrytimes = properties.getProperty("eai.host.retrytimes", "");
		String retryinterval = properties.getProperty("eai.host.retryinterval", "");
		String concurrence = properties.getProperty("eai.host.concurrence", "");
		Map<String,String> host = new HashMap<String,String>();
		host.put("prod", prod);
		host.put("ver", ver);
		host.put("ip", ip);
		host.put("id", id);
		host.put("uid", uid);
		host.put("timezone", offset);
		host.put("restful", "http://"+ip+":"+port+"/eai");
		
		if(!StringUtils.isBlank(retrytimes)) {
			host.put("retrytimes", retrytimes);
		}
		if(!StringUtils.isBlank(retryinterval)) {
			host.put("retryinterval", retryinterval);
		}
		if(!StringUtils.isBlank(concurrence)) {
			host.put("concurrence", concurrence);
		}
		
		result.put("host", host);
		
		return result;
	}
	
	/**
	 * Reports the same identity fields as getProdRegInfo without timezone, restful or the retry
	 * settings, and adds service.srvname with the container's EAI service names.
	 */
	public Map<String,Object> getSrvRegInfo() throws Exception {
		Map<String,Object> result = new HashMap<String, Object>();
		String ip = getIP();
		Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
		String prod = properties.getProperty("eai.host.prod");
		String ver = properties.getProperty("eai.host.ver");
		String id = properties.getProperty("eai.host.id");
		String uid = properties.getProperty("eai.host.uid");
		Map<String,String> host = new HashMap<String,String>();
		host.put("prod", prod);
		host.put("ver", ver);
		host.put("ip", ip);
		host.put("id", id);
		host.put("uid", uid);
		
		Map<String,List<String>> service = new HashMap<String,List<String>>();
		List<String> srvname = this.containerContext.getEaiServiceList();
		service.put("srvname", srvname);
		result.put("service", service);
		result.put("host", host);
		
		return result;
	}

	private HttpServletRequest getRequest() {
		// This throws IllegalStateException when no request is bound to the current thread.
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();
		
		return request;
	}
	
	/**
	 * Produces {"headers": {...}, "messageBody": "..."}; the body is read through the request
	 * reader, so this can run only once per request.
	 */
	private DWDefaultParameters getDWParameters(HttpServletRequest request) throws Exception {
		// get http header
    	JSONObject headerJo = new JSONObject();
		Enumeration<String> headerNames = request.getHeaderNames();	
		for (String headerName: Collections.list(headerNames)) {
			// The prefix test is case-sensitive and uses whatever casing the container reports,
			// while the digi-message match ignores case.
			if (headerName.startsWith("digi-")) {
				if("digi-message".equalsIgnoreCase(headerName)) {
					// digi-message is Base64-decoded to UTF-8 text; invalid Base64 throws
					// IllegalArgumentException and aborts the call. getHeader returns only the
					// first value of a repeated header.
					headerJo.put(headerName, new String(Base64.getDecoder().decode(request.getHeader(headerName)), StandardCharsets.UTF_8));
				} else {
					headerJo.put(headerName, request.getHeader(headerName));
				}
			}
		}
		
		// get http body
		String body = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		
		
		JSONObject invokeParameterJo = new JSONObject();
		invokeParameterJo.put("headers", headerJo);
		invokeParameterJo.put("messageBody", body);			
    	DWDefaultParameters invokeParameters = new DWDefaultParameters(invokeParameterJo.toMap());
    	
    	return invokeParameters;
	}
	
	private HttpServletResponse getResponse() {
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		HttpServletResponse response = ((ServletRequestAttributes)requestAttributes).getResponse();
		
		return response;
	}
	
	/**
	 * Yields whole signed hours for the current instant, including daylight saving. Integer
	 * division truncates: +5:30 is 19800000 ms, 19800000/3600000 = 5, giving "+5"; -3:30 gives
	 * "-3".
	 */
	private String getTimezoneOffset() {
		TimeZone timeZone = TimeZone.getDefault();
		Calendar calendar = GregorianCalendar.getInstance(timeZone);
		int offsetInMillis = timeZone.getOffset(calendar.getTimeInMillis());
		String offset = String.format("%d", Math.abs(offsetInMillis / 3600000));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset;
	}
	
	/**
	 * Resolves the machine's own host name, so the reported address depends on the host's name
	 * resolution.
	 */
	private String getIP()  throws Exception{
		String ip = InetAddress.getLocalHost().getHostAddress();
		return ip;
	} 
        
}
