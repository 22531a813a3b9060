/*
 * Gives the document-id component the current request's profile map, fetched from DWServiceContext
 * on each call rather than stored in the class.
 */
package dap.framework.service.component.documentid;

import com.dap.component.documentid.api.DocumentIdRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

/**
 *  提供不同框架下的API文件编号生成underscore-core-documentid组件适配
 *
 */
public class DapDocumentIdRequestContextProvider implements DocumentIdRequestContextProvider {

    @Override
    public Map<String, Object> getProfile() {
        return DWServiceContext.getContext().getProfile();
    }
}
