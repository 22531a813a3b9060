/*
 * Exposes the current request's service context to the DAO component, fetching the context on each
 * call and returning its profile map and operate-log map. No copy is made here.
 */
package dap.framework.service.component.dao;

import com.dap.component.dao.api.DaoRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

public class DapDaoRequestContextProvider implements DaoRequestContextProvider {
    @Override
    public Map<String, Object> getProfile() {
        final Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        return profile;
    }

    @Override
    public Map<String, Object> getOperateLog() {
        final Map<String, Object> operateLogMap = DWServiceContext.getContext().getOperateLog();
        return operateLogMap;
    }
}
