/*
 * Reports the current locale to the HttpClient component by delegating to DWResourceBundleUtils,
 * so the component follows the framework's locale.
 */
package dap.framework.service.component.httpclient;

import com.dap.component.httpclient.api.HttpClientResourceBundleProvider;
import com.drarenor.app.resource.DWResourceBundleUtils;

import java.util.Locale;

/**
 *  提供不同框架下的HttpClient underscore-common-httpclient组件适配
 *
 */
public class DapHttpClientResourceBundleProvider implements HttpClientResourceBundleProvider {

    @Override
    public Locale getCurrentLocale() {
        return DWResourceBundleUtils.getCurrentLocale();
    }
}
