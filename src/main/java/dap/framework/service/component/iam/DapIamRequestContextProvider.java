/*
 * Connects the IAM component to the framework request. It reads and replaces the profile and token
 * held in DWServiceContext, and it reads user and app tokens from request headers. The current app
 * identity comes from DWSourceAppAwareUtils. setToken and setProfile write into the shared
 * per-request context.
 */
package dap.framework.service.component.iam;

import com.dap.component.iam.api.IamRequestContextProvider;
import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;
import java.util.Objects;

/**
 *  提供不同框架下的IAM组件适配
 *
 */
public class DapIamRequestContextProvider implements IamRequestContextProvider {

    @Override
    public Map<String, Object> getProfile() {
        return DWServiceContext.getContext().getProfile();
    }

    @Override
    public void setToken(String token) {
        DWServiceContext.getContext().setToken(token);
    }

    @Override
    public void setProfile(Map<String, Object> profile) {
        DWServiceContext.getContext().setProfile(profile);
    }


    @Override
    public String getToken() {
        // Reads the "token" request header rather than the context token written by setToken.
        // Objects.toString maps a missing header to null and a non-String value to its toString
        // text.
        return Objects.toString(DWServiceContext.getContext().getRequestHeader().get("token"), null);
    }

    @Override
    public String getUserToken() {
        return Objects.toString(DWServiceContext.getContext().getRequestHeader()
                .get("digi-middleware-auth-user"), null);
    }

    @Override
    public String getApToken(String defaultValue) {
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
