/*
 * Supplies Spring ApplicationContext instances to the DAO component: either the context of a
 * module looked up by name, or the application-wide context. Each is fetched from its helper on
 * every call, with no caching here.
 */
package dap.framework.service.component.dao;

import com.dap.component.dao.api.DaoSpringContextProvider;
import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.module.spring.DWModuleSpringUtils;

import org.springframework.context.ApplicationContext;

public class DapDaoSpringContextProvider implements DaoSpringContextProvider {
    @Override
    public ApplicationContext getModuleSpringContext(final String moduleName) {
        final ApplicationContext context = DWModuleSpringUtils.getModuleSpringContext(moduleName);
        return context;
    }

    @Override
    public ApplicationContext getApplicatioSpringContext() {
        final ApplicationContext context = DWApplicationSpringUtils.getContext();
        return context;
    }
}
