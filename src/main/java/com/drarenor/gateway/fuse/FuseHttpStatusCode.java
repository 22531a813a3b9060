/*
 * Sends an HTTP error status on the servlet response that Spring's request context binds to the
 * current thread. Any failure is logged at debug level and swallowed, so callers never see it.
 */
package com.drarenor.gateway.fuse;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class FuseHttpStatusCode {

	private static Log log = LogFactory.getLog(FuseHttpStatusCode.class);
	
	public static void set(int statusCode) {

		try {
			// This throws on a thread with no bound request, and the cast fails for non-servlet
			// requests; both land in the catch below.
			RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
	        HttpServletResponse response = ((ServletRequestAttributes)requestAttributes).getResponse();     
	        Objects.requireNonNull(response);
	        // sendError commits the response, so calling it on an already committed response
	        // throws IllegalStateException, which is also swallowed.
	        response.sendError(statusCode);	
		}catch(Exception ignoredException) {
			
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ignoredException.printStackTrace(pw);
            String stackTrace = sw.toString();
            
			log.debug("[FuseHttpStatusCode] "+ignoredException.getMessage());
			log.debug("[FuseHttpStatusCode] "+stackTrace);
		}
		
	}

}
