/*
 * Gives static access to the servlet request and response bound to the current thread by Spring's
 * RequestContextHolder.
 */
package com.drarenor.gateway.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpServerletUtil {
	public static HttpServletRequest getRequest() {	
		// Throws IllegalStateException when no request is bound to this thread, and the cast fails
		// if the attributes are not servlet-based.
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();
		return request;
	}
	
	public static HttpServletResponse getResponse() {	
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		// This can be null when the attributes were bound without a response.
		HttpServletResponse response = ((ServletRequestAttributes)requestAttributes).getResponse();
		return response;
	}
}
