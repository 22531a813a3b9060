/*
 * Reads per-request values for the EAI component from DWServiceContext: the token, the tenant id
 * from the profile, and several digi-* callback and request-id headers. Each header getter looks
 * up one fixed header name and falls back to the caller's default when that key is absent.
 */
package dap.framework.service.component.eai;

import com.dap.component.eai.api.EaiRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 *  提供不同框架下的EAI组件适配
 *
 */
public class DapEaiRequestContextProvider implements EaiRequestContextProvider {

    @Override
    public String getToken() {
        return DWServiceContext.getContext().getToken();
    }

    @Override
    public String getTenantId(String defaultValue) {
        // A null profile is replaced by an empty map, so the default is used. String.valueOf turns
        // a numeric tenantId such as 42 into "42", and a null result, such as a null default, into
        // "null".
        return String.valueOf(
                Optional.ofNullable(DWServiceContext.getContext().getProfile())
                        .orElse(new HashMap<String, Object>())
                        .getOrDefault("tenantId", defaultValue));
    }

    @Override
    public String getRequestHeaderDigiReqid(String defaultValue) {
        // Unlike the tenant lookup, the header value is cast to String, so a non-String value
        // throws ClassCastException. A key mapped to null yields null, not the default.
        return (String) DWServiceContext.getContext().getRequestHeader()
                .getOrDefault("digi-reqid",defaultValue);
    }

    @Override
    public String getRequestHeaderCallbackParentDigiReqid(String defaultValue) {
        return (String) DWServiceContext.getContext().getRequestHeader()
                .getOrDefault("digi-callback-parent-reqid",defaultValue);
    }

    @Override
    public String getRequestHeaderCallbackServicenameurl(String defaultValue) {
        return (String) DWServiceContext.getContext().getRequestHeader()
                .getOrDefault("digi-callback-servicenameurl",defaultValue);
    }

    @Override
    public String getRequestHeaderCallbackUrl(String defaultValue) {
        return (String) DWServiceContext.getContext().getRequestHeader()
                .getOrDefault("digi-callback-url",defaultValue);
    }

    @Override
    public String getRequestHeaderCallbackLocalUrl(String defaultValue) {
        return (String) DWServiceContext.getContext().getRequestHeader()
                .getOrDefault("digi-callback-local-url",defaultValue);
    }

    @Override
    public Map<String, Object> getRequestHeader() {
        return DWServiceContext.getContext().getRequestHeader();
    }
}
