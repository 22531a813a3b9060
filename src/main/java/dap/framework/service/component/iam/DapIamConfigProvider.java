/*
 * Passes three tenancy flags from DWTenantUtils to the IAM component unchanged. One reports
 * whether tenancy is enabled; the other two are the none-tenant-environment requirements for a
 * tenant profile and a tenant sid.
 */
package dap.framework.service.component.iam;

import com.dap.component.iam.api.IamConfigProvider;
import com.drarenor.utils.DWTenantUtils;

/**
 *  提供不同框架下的IAM组件适配
 *
 */
public class DapIamConfigProvider implements IamConfigProvider {

    @Override
    public boolean isTenantenabled() {
        return DWTenantUtils.isTenantenabled();
    }

    @Override
    public boolean isNoneTenantEnvRequiresTenantProfile() {
        return DWTenantUtils.isNoneTenantEnvRequiresTenantProfile();
    }

    @Override
    public boolean isNoneTenantEnvRequiresTenantSid() {
        return DWTenantUtils.isNoneTenantEnvRequiresTenantSid();
    }
}
