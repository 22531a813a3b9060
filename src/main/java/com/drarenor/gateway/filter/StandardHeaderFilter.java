/*
 * Sets CORS response headers from a configured map, copies every request header into the shared
 * DWServiceContext, and buffers the downstream response so it can be flushed after the chain
 * returns. doFilter sets the order: CORS headers first, then a context reset and header capture,
 * then the chain through a ContentCachingResponseWrapper unless the method is OPTIONS. Allowed
 * origins are a comma-separated list. Each entry is matched against the request's Origin in one of
 * two ways: exactly, by scheme, host and port, or as a wildcard host pattern compared label by
 * label from the right. In both cases a missing port counts as 80.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.WebUtils;

public class StandardHeaderFilter implements Filter {
	private static Log log = LogFactory.getLog(StandardHeaderFilter.class);
	
	private static final String DIGI_BUSINESS_KEY = "digi-business-key";
	
	/**
	 * Header name to value pairs added to every response; the "Access-Control-Allow-Origin" entry
	 * is not copied as is but read as the allowed-origin list.
	 */
	private Map<String, String> crossSetting = null;

	private static final String PRE_FLIGHT_METHOD = "options";
	
	public StandardHeaderFilter(Map<String, String> crossSetting) {
		// A null map becomes empty so processCrossSetting can iterate and look up without null
		// checks.
		if (crossSetting == null) {
			crossSetting = Collections.emptyMap();
		}
		this.crossSetting = crossSetting;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// nio: 异步结果写入首次请求的ContentCachingResponseWrapper，写完后送出
		if (httpRequest.getDispatcherType() == DispatcherType.ASYNC) {
			chain.doFilter(request, response);
			// getNativeResponse unwraps the response down to the ContentCachingResponseWrapper
			// created on the first dispatch; without this copy the async result stays buffered and
			// never reaches the client.
			WebUtils.getNativeResponse(response, ContentCachingResponseWrapper.class).copyBodyToResponse();
			return;
		}
		
		// CORS headers are added before the chain runs so they are present on preflight requests
		// too, which never reach the chain.
		this.processCrossSetting(httpRequest, httpResponse);
		// Clears the service context before setCustomRequestHeader refills it from this request's
		// headers.
		DWServiceContext.getContext().remove();
		this.setCustomRequestHeader(httpRequest);
		
		// OPTIONS in any letter case is treated as preflight: the chain is skipped and the
		// response carries only the CORS headers.
		if (!PRE_FLIGHT_METHOD.equals(httpRequest.getMethod().toLowerCase())){
			ContentCachingResponseWrapper contentCachingResponseWrapper = new ContentCachingResponseWrapper(httpResponse);
			chain.doFilter(request, contentCachingResponseWrapper);
			// The wrapper buffers the body; copyBodyToResponse writes it to the real response, and
			// skipping it would send an empty body.
			contentCachingResponseWrapper.copyBodyToResponse();
		}
		
	}
	
	@Override
	public void destroy() {
		
	}
	

	/**
	 * Stores all request headers in a case-insensitive map on the service context; getHeader keeps
	 * only the first value of a repeated header. If digi-business-key is present, its value is
	 * parsed as a JSON object and its "datasource" entry becomes the context's data source. That
	 * is null when the JSON parses to null or lacks the key.
	 */
	private void setCustomRequestHeader(HttpServletRequest httpRequest) {
		// Case-insensitive ordering lets the lookup of "digi-business-key" match
		// "Digi-Business-Key" or any other casing the client sends.
		Map<String, Object> headerMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		Enumeration<String> headerNames = httpRequest.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String key = headerNames.nextElement();
			String value = httpRequest.getHeader(key);
			headerMap.put(key, value);
		}
		DWServiceContext.getContext().setRequestHeader(headerMap);
		if(headerMap.containsKey(DIGI_BUSINESS_KEY)){
			String digiBusinessKeyValue = String.valueOf(headerMap.get(DIGI_BUSINESS_KEY));
			Type type = new TypeToken<Map<String, String>>() {}.getType();
			Map<String, String> digiBusinessKeyMap = DWGsonProvider.getGson().fromJson(
					digiBusinessKeyValue,
					type);
			String dataSource= digiBusinessKeyMap == null ? null : digiBusinessKeyMap.get("datasource");
			DWServiceContext.getContext().setDataSource(dataSource);
		}
	}
	

    /**
     * Adds every configured header except Access-Control-Allow-Origin, then decides that one. An
     * exact "*" is echoed as is; otherwise the request Origin is echoed back only if it matches
     * the configured list. With no Origin header or no configured value the header is not added.
     */
    private void processCrossSetting(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
    	//Add extra header
        for (Map.Entry<String, String> item : this.crossSetting.entrySet()) {
            if (item.getKey().equals("Access-Control-Allow-Origin")) {
                continue;
            }
            httpResponse.addHeader(item.getKey(), item.getValue());
        }
		
		String accessControlAllowOrigin = this.crossSetting.get("Access-Control-Allow-Origin");
		if ("*".equals(accessControlAllowOrigin)) {
			httpResponse.addHeader("Access-Control-Allow-Origin", accessControlAllowOrigin);
		} else {
			String origin = httpRequest.getHeader("Origin");
			if (origin != null && accessControlAllowOrigin != null) {
				boolean matchAccessControlAllowOrigin = matchAccessControlAllowOrigin(accessControlAllowOrigin, origin);
				if (matchAccessControlAllowOrigin) {
					httpResponse.addHeader("Access-Control-Allow-Origin", origin);
				}
			}
		}
		
    }

	private static boolean matchAccessControlAllowOrigin(String accessControlAllowOriginAll, String origin) {
		boolean result = false;
		try {
			UriComponents originComponents = UriComponentsBuilder.fromUriString(origin).build();
			if (originComponents.getHost() == null) {
				// an origin without a host (e.g. "null") matches no configured origin
				return false;
			}
            String[] accessControlAllowOrigins = accessControlAllowOriginAll.split(",");
            for (String accessControlAllowOrigin : accessControlAllowOrigins) {
                if ((accessControlAllowOrigin.indexOf("*") > -1) 
						|| (accessControlAllowOrigin.indexOf("http://") == -1) 
						&& (accessControlAllowOrigin.indexOf("https://") == -1)) {
                    int accessControlAllowOriginPort = -1;
                    String[] accessControlAllowOriginPartialHost = null;
                    int schemeEnd = accessControlAllowOrigin.indexOf("://");
                    if (schemeEnd > -1) {
                        // wildcard origin with a scheme: the scheme must match, the rest is matched as host[:port]
                        if (!accessControlAllowOrigin.substring(0, schemeEnd).equalsIgnoreCase(originComponents.getScheme())) {
                            continue;
                        }
                        accessControlAllowOrigin = accessControlAllowOrigin.substring(schemeEnd + 3);
                    }
                    if (accessControlAllowOrigin.indexOf(":") > -1) {
                        String[] accessControlAllowOriginHostSplit = accessControlAllowOrigin.split(":");
                        accessControlAllowOriginPartialHost = accessControlAllowOriginHostSplit[0].split("\\.");
                        // A non-numeric port throws NumberFormatException, a subclass of
                        // IllegalArgumentException, so the outer catch logs it and the whole match
                        // returns false.
                        accessControlAllowOriginPort = Integer.parseInt(accessControlAllowOriginHostSplit[1]);
                    } else {
						accessControlAllowOriginPartialHost = accessControlAllowOrigin.split("\\.");
					}

                    String[] originPartialHost = originComponents.getHost().split("\\.");
                    boolean partialHostMatch = matchOriginHost(accessControlAllowOriginPartialHost, originPartialHost);
                    boolean portMatch = matchOriginPort(accessControlAllowOriginPort, originComponents.getPort());
                    result = partialHostMatch && portMatch;
                    if (result) {
						break;
					}
                } else {
                	try {
                		UriComponents accessControlAllowOriginComponents = UriComponentsBuilder.fromUriString(accessControlAllowOrigin).build();
                        boolean schemeMatch = (accessControlAllowOriginComponents.getScheme()).equals(originComponents.getScheme());
                        boolean hostMatch = (accessControlAllowOriginComponents.getHost()).equals(originComponents.getHost());
                        boolean portMatch = matchOriginPort(accessControlAllowOriginComponents.getPort(), originComponents.getPort());
                        result = schemeMatch && hostMatch && portMatch;
                        if (result) break;
                    } catch (IllegalArgumentException exception) {
                    	log.warn("accessControlAllowOrigin illegalArgument exception, origin=" + accessControlAllowOrigin);
                    	result = false;
                    }
                }
            }
		} catch (IllegalArgumentException exception) {
			log.warn("origin illegalArgument exception, origin=" + origin);
			result = false;
		}
		return result;    
	}

	private static boolean matchOriginPort(int accessControlAllowOriginPort, int originPort) {

		if (originPort == -1 && accessControlAllowOriginPort == 80) {
			return true;
		} else if (originPort == 80 && accessControlAllowOriginPort == -1) {
			return true;
		} else {
			return (originPort == accessControlAllowOriginPort);
		}
	}

	/**
	 * Compares hosts from the rightmost label. For "*.example.com" against "api.example.com", the
	 * reversed labels are "com","example","*" and "com","example","api"; the first two agree and
	 * "*" returns true. A "*" ends the loop with true, so labels left of it are ignored and
	 * "*.example.com" also matches "example.com". Without a wildcard the label counts must be
	 * equal, so "example.com" rejects "a.example.com".
	 */
	private static boolean matchOriginHost(String[] accessControllAllowOriginPartialHost, String[] originHost) {

		boolean result = false;
		String[] revertAccessControllAllowOriginPartialHost = revertArray(accessControllAllowOriginPartialHost);
		String[] revertOriginHost = revertArray(originHost);
		
		for (int i = 0; i < revertAccessControllAllowOriginPartialHost.length; i++) {
			if (revertAccessControllAllowOriginPartialHost[i].equals("*")) {
				result = true;
				break;
			} else if (i >= revertOriginHost.length
					|| !revertAccessControllAllowOriginPartialHost[i].equals(revertOriginHost[i])
					|| (i == revertAccessControllAllowOriginPartialHost.length - 1 && revertOriginHost.length > i + 1)) {
				// origin host has fewer labels than the pattern, a label differs, or more labels than a pattern without wildcard
				result = false;
				break;
			} else {
				result = true;
			}

		}
		return result;
	}
	
	
	/**
	 * Arrays.asList is backed by source, so the input array is reversed in place as well; the
	 * callers here pass fresh results of split that are not used again.
	 */
	private static String[] revertArray(String[] source){
		List<String> list = Arrays.asList(source);
		Collections.reverse(list);
		return list.toArray(new String[source.length]);
	}

	
}
