/*
 * Hands the current service request's profile map and operate-log map to the MyBatis component,
 * looking both up through DWServiceContext.getContext() on every call and storing nothing in this
 * class.
 */
package dap.framework.service.component.mybatis;

import com.dap.component.mybatis.api.MybatisRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

/**
 * mybatis接口层请求上下文提供
 */


public class DapMybatisRequestContextProvider implements MybatisRequestContextProvider {
    /**
     * 获取枢纽Profile信息
     *
     * @return 枢纽Profile信息
     */
    @Override
    public Map<String, Object> getProfile(){
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        return profile;
    }

    /**
     * 获取操作日志信息
     *
     * @return 操作日志信息
     */
    @Override
    public Map<String, Object> getOperateLog(){
        Map<String, Object> operateLogMap = DWServiceContext.getContext().getOperateLog();
        return operateLogMap;
    }
}
