/*
 * Adapts the data-permission component's request-context interface to the current framework
 * request. Each value is read from DWServiceContext.getContext() at call time. Nothing is stored
 * in the class, so each call sees the context the framework has bound at that moment.
 */
package dap.framework.service.component.data.permission;

import com.dap.component.data.permission.api.DataPermissionRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

/**
 *  提供不同框架下的数据存取underscore-data-permission组件适配
 *
 */
public class DapDataPermissionRequestContextProvider implements DataPermissionRequestContextProvider {

    @Override
    public String getRequestUserId() {
        // The profile entry "userId" is cast to String. A non-String value there throws
        // ClassCastException, and an absent key gives null.
        return (String) DWServiceContext.getContext().getProfile().get("userId");
    }

    @Override
    public Map<String, Object> getProfile() {
        return  DWServiceContext.getContext().getProfile();
    }

    @Override
    public String getToken() {
        return DWServiceContext.getContext().getToken();
    }

    @Override
    public Map<String, Object> getRequestHeader() {
        DWServiceContext serviceContext = DWServiceContext.getContext();
        Map<String, Object> requestHeader = serviceContext.getRequestHeader();
        return requestHeader;
    }

    @Override
    public boolean getAllowCrossTenant() {
        DWServiceContext serviceContext = DWServiceContext.getContext();
        return serviceContext.getAllowCrossTenant();
    }

    @Override
    public String getRequestURI() {
        DWServiceContext serviceContext = DWServiceContext.getContext();
        String uri =  serviceContext.getRequestURI();
        return uri;
    }
}
