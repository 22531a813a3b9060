/*
 * Adapts the DAO component's class-loading hook to the application-level class loader, resolving a
 * class by its fully qualified name through that loader's singleton instance.
 */
package dap.framework.service.component.dao;

import com.dap.component.dao.api.DaoClassProvider;
import com.drarenor.app.common.DWApplicationClassLoader;

public class DapDaoClassProvider implements DaoClassProvider {
    @Override
    public Class<?> loadApplicationLayerClass(final String name) throws ClassNotFoundException {
        final Class<?> clazz = DWApplicationClassLoader.getInstance().loadClass(name);
        return clazz;
    }
}
