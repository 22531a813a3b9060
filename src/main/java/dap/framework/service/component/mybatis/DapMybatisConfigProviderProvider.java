/*
 * Answers the MyBatis component's tenant questions by handing each one to DWTenantUtils, so the
 * tenant switch and the IAM tenant sid key come from the same place for the whole application.
 */
package dap.framework.service.component.mybatis;

import com.dap.component.mybatis.api.MybatisConfigProviderProvider;
import com.drarenor.utils.DWTenantUtils;

/**
 * mybatis配置文件信息提供
 */
public class DapMybatisConfigProviderProvider implements MybatisConfigProviderProvider {
    /**
     * 获取IAM的租户配置信息
     *
     * @return IAM的租户配置信息
     */
    @Override
    public String getIAMTenantSidKey() {
        String iamTenantSidKey = DWTenantUtils.getIAMTenantSidKey();
        return iamTenantSidKey;
    }

    /**
     * 获取是否启用租户
     * @return 是否启用租户
     */
    @Override
    public boolean isTenantenabled() {
        boolean tenantenabled = DWTenantUtils.isTenantenabled();
        return tenantenabled;
    }
}
