/*
 * Supplies application message text to the DAO component by forwarding a message key, a fallback
 * default and format arguments to the application resource-bundle helper, returning its result.
 */
package dap.framework.service.component.dao;

import com.dap.component.dao.api.DaoResourceBundleProvider;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

public class DapDaoResourceBundleProvider implements DaoResourceBundleProvider {
    @Override
    public String getApplicationLayerValue(final String key, final String defaultValue, final Object... patternArguments) {
        final String message = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(key, defaultValue, patternArguments);
        return message;
    }
}
