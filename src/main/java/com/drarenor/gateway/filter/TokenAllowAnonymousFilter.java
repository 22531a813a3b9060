/*
 * Rejects calls to target methods that don't allow anonymous access when the request carries no
 * token, unless the call is an inner invocation. Otherwise it records the method's allowAnonymous
 * flag as the "isDWMethodAllowAnonymous" request attribute for later filters such as TokenFilter.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.exceptions.DWMethodNotAllowAnonymousException;
import com.drarenor.gateway.filter.util.TokenUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class TokenAllowAnonymousFilter extends AllowAnonymousFilter {

	@Override
	public void init(FilterConfig filterConfig) {
	
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		
		// An earlier filter must already have set the "targetAPI" attribute; without it api is
		// null and getMethod throws.
		DWTargetAPI api = (DWTargetAPI) httpRequest.getAttribute("targetAPI");
		DWMethod method = api.getMethod();
		boolean innerInvocation = DWInnerInvocationUtils.isInnerInvocation(httpRequest);
		
		// Check token
		if(!innerInvocation && !method.allowAnonymous()){
			String token = TokenUtils.getToken(httpRequest);
			if(token==null || token.isEmpty()){
				DWParameters parameters = (DWParameters)httpRequest.getAttribute("targetParameters");
				DWHeader header = api.getHeader();
				DWMethodNotAllowAnonymousException e = new DWMethodNotAllowAnonymousException(
						header.getModuleName(),header.getServiceName(),method.getMethodName(),parameters);
				
				// The failure is written straight to the response and the chain is not called, so
				// the request stops here.
				DWFilterUtils.failResponse(e, httpResponse);
				return;
			}
		}
		// Set on every request that gets this far, inner invocations included, because TokenFilter
		// unboxes this attribute on every request.
		httpRequest.setAttribute("isDWMethodAllowAnonymous", method.allowAnonymous());
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {

		
	}

}
