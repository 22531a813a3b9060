/*
 * Supplies the HttpClient component with authentication values: the context token, the app token
 * from a request header, and the current app token and id tracked by DWSourceAppAwareUtils.
 */
package dap.framework.service.component.httpclient;

import com.dap.component.httpclient.api.HttpClientRequestContextProvider;
import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.app.service.DWServiceContext;

/**
 *  提供不同框架underscore-common-httpclient组件适配
 *
 */
public class DapHttpClientRequestContextProvider implements HttpClientRequestContextProvider {

    @Override
    public String getToken() {
        return DWServiceContext.getContext().getToken();
    }

    @Override
    public String getAppToken(String defaultValue) {
        // The default is returned only when the header key is absent; a non-String value fails the
        // cast.
        return (String) DWServiceContext.getContext().getRequestHeader()
                .getOrDefault("digi-middleware-auth-app",defaultValue);
    }

    @Override
    public String getSourceAppAwareCurrentAppToken() {
        return DWSourceAppAwareUtils.getCurrentAppToken();
    }

    @Override
    public String getSourceAppAwareCurrentAppId() {
        return DWSourceAppAwareUtils.getCurrentAppId();
    }
}
