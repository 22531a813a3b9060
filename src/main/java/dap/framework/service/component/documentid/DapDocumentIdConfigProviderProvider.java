/*
 * Exposes the framework's tenant settings to the document-id component by passing both calls
 * straight to DWTenantUtils, with no added logic.
 */
package dap.framework.service.component.documentid;

import com.dap.component.documentid.api.DocumentIdConfigProviderProvider;
import com.drarenor.utils.DWTenantUtils;

/**
 *  提供不同框架下的API文件编号生成underscore-core-documentid组件适配
 *
 */
public class DapDocumentIdConfigProviderProvider implements DocumentIdConfigProviderProvider{

    @Override
    public String getIAMTenantSidKey() {
        return DWTenantUtils.getIAMTenantSidKey();
    }

    @Override
    public boolean isTenantenabled() {
        return DWTenantUtils.isTenantenabled();
    }
}
