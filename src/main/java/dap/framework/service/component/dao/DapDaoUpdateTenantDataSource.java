/*
 * Reinitializes tenant data sources in loaded modules. It resolves the requested module list,
 * where "*" means every loaded module, and removes system modules. For each remaining module it
 * fetches the tenant data source and tenant routing data source beans from that module's Spring
 * context. When both exist, the tenant source is initialized for the module and handed to the
 * routing source; otherwise the module is reported as failed, with the class names of whichever
 * beans were found. The returned map is keyed by module name, and each entry holds a success flag
 * plus either data or a message.
 */
package dap.framework.service.component.dao;

import com.dap.component.dao.api.DaoUpdateTenantDataSource;
import com.drarenor.app.dao.datasource.DWAbstractTenantDataSource;
import com.drarenor.app.dao.datasource.DWDataSourceConstants;
import com.drarenor.app.dao.datasource.DWTenantRoutingDataSource;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceGroupInfoProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

public class DapDaoUpdateTenantDataSource implements DaoUpdateTenantDataSource {
    private static final Log log = LogFactory.getLog(DapDaoUpdateTenantDataSource.class);

    /**
     * Log prefix, also embedded in the message returned for modules that are not loaded.
     */
    private static final String CLASS_TAG = "[DWDataSourceEventImpl] ";

    /**
     * Result keys under which the found beans' class names are reported; a missing bean is
     * reported as null.
     */
    private static final String KEY_DATA_SOURCE_NAME = "DWAbstractTenantDataSource";
    private static final String KEY_ROUTING_DATA_SOURCE_NAME = "AbstractRoutingDataSource";

    @Override
    public Map<String, Object> execute(List<String> moduleNames) throws Exception {
        // The parameter is reassigned to the filtered list. When the caller's list is used
        // directly, the filtering step removes entries from it in place.
        moduleNames = filterLoadedModules(moduleNames);

        final DWServiceGroupInfoProvider groupInfoProvider = SpringContextUtils.getContext().getBean(DWServiceGroupInfoProvider.class);
        final Map<String, Object> result = new HashMap<>();
        log.debug(CLASS_TAG + "need to update " + moduleNames.size() + " module(s)");
        for (final String moduleName : moduleNames) {
            log.debug(CLASS_TAG + moduleName + " processing...");

            final Map<String, Object> moduleResult = new HashMap<>();
            boolean moduleUpdateSuccess = true;

            // A module that is requested but not loaded is reported with success false and a
            // message instead of throwing, so one bad name does not abort the batch.
            if (groupInfoProvider.isLoaded(moduleName)) {
                final Map<String, Object> updateResult = new HashMap<>();
                final ApplicationContext moduleSpringContext = groupInfoProvider.getSpringContext(moduleName);

                // getIfAvailable returns null when no such bean exists, which lets the check below
                // report the module instead of failing.
                final DWAbstractTenantDataSource tenantDSBean = moduleSpringContext.getBeanProvider(DWAbstractTenantDataSource.class).getIfAvailable();
                final DWTenantRoutingDataSource routingDSBean = moduleSpringContext.getBeanProvider(DWTenantRoutingDataSource.class).getIfAvailable();
                if (tenantDSBean == null || routingDSBean == null) {
                    moduleUpdateSuccess = false;
                    updateResult.put("message", "required bean(s) is not existed");
                    String beanName = null;
                    if (tenantDSBean != null){
                        beanName = tenantDSBean.getClass().getName();
                    }
                    updateResult.put(KEY_DATA_SOURCE_NAME, beanName);

                    beanName = null;
                    if (routingDSBean != null){
                        beanName = routingDSBean.getClass().getName();
                    }
                    updateResult.put(KEY_ROUTING_DATA_SOURCE_NAME, beanName);
                } else {
                    // The tenant source is initialized for this module before the routing source
                    // receives it, so routing is set up from an already initialized instance.
                    tenantDSBean.initialize(moduleName);
                    routingDSBean.setMultipleDataSources(tenantDSBean);

                    updateResult.put(KEY_DATA_SOURCE_NAME, tenantDSBean.getClass().getName());
                    updateResult.put(KEY_ROUTING_DATA_SOURCE_NAME, routingDSBean.getClass().getName());
                }

                // A result entry is written for every requested module, whether or not its update
                // succeeded.
                moduleResult.put("data", updateResult);
                moduleResult.put("success", moduleUpdateSuccess);
                result.put(moduleName, moduleResult);
            } else {
                final String message = CLASS_TAG + moduleName + " can not find key in SpringContexts, maybe not loaded yet";
                moduleResult.put("message", message);
                moduleResult.put("success", false);
                result.put(moduleName, moduleResult);

                log.warn(message);
            }
        }

        return result;
    }

    /**
     *
     * @param requestModules
     * 若长度为1且为“*”时，取当前所有已加载模块；
     * 否则直接使用请求的集合
     * @return 剔除系统模块后的模块集合
     */
    private List<String> filterLoadedModules(final List<String> requestModules) {
        // A null list fails at once with NullPointerException.
        Objects.requireNonNull(requestModules);

        final List<String> moduleNames;
        // The wildcard applies only as the sole element: ["*"] expands to all loaded modules,
        // while ["*", "a"] is taken literally.
        if (requestModules.size() == 1 && "*".equals(requestModules.get(0))) {
            final DWServiceGroupInfoProvider groupInfoProvider = SpringContextUtils.getContext().getBean(DWServiceGroupInfoProvider.class);
            final Set<String> loadedModules = groupInfoProvider.getNames();
            // The names are collected into a separate list, so the removal below works on that
            // list rather than on the provider's set.
            moduleNames = loadedModules.stream().collect(Collectors.toList());
        } else {
            // The caller's list is used as is, so the removal below changes it too, and it must be
            // modifiable.
            moduleNames = requestModules;
        }

        // System module names are dropped whichever branch produced the list, so a wildcard
        // expansion never includes them.
        moduleNames.removeAll(DWDataSourceConstants.KEY_MULTIPLE_SYS_MODULES);

        return moduleNames;
    }

}
