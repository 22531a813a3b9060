/*
 * Resolves retry configuration files for the HttpClient component by name. The lookup uses the
 * shared ConfigPool instance, and platform-level and application-level files are two distinct
 * lookups.
 */
package dap.framework.service.component.httpclient;

import com.dap.component.httpclient.api.HttpClientConfigProvider;
import com.drarenor.app.common.config.ConfigPool;

/**
 *  提供不同框架下的HttpClient underscore-common-httpclient组件适配
 *
 */
public class DapHttpClientConfigProvider implements HttpClientConfigProvider {

    @Override
    public String getPlatformRetryConfigFile(String filename) {
        return ConfigPool.getInstance().getPlatformResource(filename);
    }

    @Override
    public String getApplicationRetryConfigFile(String filename) {
        return ConfigPool.getInstance().getApplicationResource(filename);
    }
}
