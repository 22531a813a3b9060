/*
 * Reports which module the DAO layer is running in, through the module class loader helper. The
 * no-argument form asks for the current module, and the other maps a given class loader to its
 * module name.
 */
package dap.framework.service.component.dao;

import com.dap.component.dao.api.DaoModuleNameProvider;
import com.drarenor.app.module.DWModuleClassLoader;

public class DapDaoModuleNameProvider implements DaoModuleNameProvider {
    @Override
    public String getCurrentModuleName() {
        final String moduleName = DWModuleClassLoader.getCurrentModuleName();
        return moduleName;
    }

    @Override
    public String getCurrentModuleName(final ClassLoader classLoader) {
        final String moduleName = DWModuleClassLoader.getModuleName(classLoader);
        return moduleName;
    }
}
