/*
 * Resolves an EAI callback request to a target API from the digi-callback-callback header, and
 * answers with a JSON error when no valid API is found. On success it wraps the request so that
 * the token header reads from digi-callback-token. It then builds invocation parameters through
 * DWEaiServiceMethodLocateFilter.getDWParameters. Finally it stores the API, the parameters and a
 * service id prefixed with eai-callback@ as request attributes before passing the wrapper down the
 * chain.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.eai.DWEAIServiceLocationInfo;
import com.drarenor.gateway.filter.exceptions.DWEaiMethodNotFoundException;
import com.drarenor.gateway.http.DWRequestWrapper;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class DWEaiCallbackMethodLocateFilter implements Filter {
    private DWContainerContext containerContext;

    public DWEaiCallbackMethodLocateFilter(DWContainerContext containerContext) {
        this.containerContext = containerContext;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Clearing the context first means it is empty when getDWParameters later stores the
        // request headers into it.
        DWServiceContext.getContext().remove();
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String callback = httpRequest.getHeader("digi-callback-callback");
        // Built with true here, while the service filter builds the same type with false for its
        // digi-service name.
        DWEAIServiceLocationInfo locationInfo = new DWEAIServiceLocationInfo(callback, true);
        DWTargetAPI api = containerContext.getAPI(locationInfo);
        if (!DWTargetAPI.isValid(api)) {
            DWEaiMethodNotFoundException e = new DWEaiMethodNotFoundException(callback);
            // failResponse writes a 400 JSON body, and returning without calling the chain ends
            // the request here.
            DWFilterUtils.failResponse(e, httpResponse);
            return;
        }
        String token = httpRequest.getHeader("digi-callback-token");
        // The anonymous subclass keeps its own token field, and setToken returns the wrapper so
        // the value can be set inline at construction.
        DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest) {
            private String token;
            @Override
            public String getHeader(String name) {
                // Only the header named exactly token is overridden, and only when
                // digi-callback-token was present; otherwise the request's own token header is
                // returned.
                if ("token".equals(name)) {
                    if (token != null) {
                        return token;
                    }
                }
                return super.getHeader(name);
            }

            private DWRequestWrapper setToken(String token) {
                this.token = token;
                return this;
            }
        }.setToken(token);
        // Reads header values through the wrapper, so a token header already on the request is
        // recorded with the callback token's value. Header names still come from the underlying
        // request.
        DWParameters parameters = DWEaiServiceMethodLocateFilter.getDWParameters(requestWrapper);
        request.setAttribute("targetAPI", api);
        request.setAttribute("targetParameters", parameters);
        // For example, an EAI service id X becomes eai-callback@X, while the service filter stores
        // the bare id.
        request.setAttribute("targetServiceId", String.format("eai-callback@%s", locationInfo.getEAIServiceId()));
        chain.doFilter(requestWrapper, response);
    }

    @Override
    public void destroy() {
    }
}
