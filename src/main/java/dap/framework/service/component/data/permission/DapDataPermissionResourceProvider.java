/*
 * Supplies the data-permission component with its schema and value definitions as JSON text. Each
 * call loads the file by name from the application resources through DWResourceUtils, with no
 * caching here.
 */
package dap.framework.service.component.data.permission;

import com.dap.component.data.permission.api.DataPermissionResourceProvider;
import com.drarenor.app.common.DWResourceUtils;

/**
 *  提供不同框架下的数据存取underscore-data-permission组件适配
 *
 */
public class DapDataPermissionResourceProvider implements DataPermissionResourceProvider {
    public final static String FILE_NAME_SCHEMAS = "data-permission-schemas.json";

    public final static String FILE_NAME_VALUES = "data-permission-values.json";

    @Override
    public String getDataPermissionSchemasJson() {
        // The text is returned exactly as loaded; this class does no parsing or checking of it.
        String fileContent = DWResourceUtils.getApplicationResourceString(FILE_NAME_SCHEMAS);
        return fileContent;
    }

    @Override
    public String getDataPermissionValueJson() {
        String fileContent = DWResourceUtils.getApplicationResourceString(FILE_NAME_VALUES);
        return fileContent;
    }
}
