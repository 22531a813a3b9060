/*
 * Feeds configuration to the EAI component from three framework sources. Raw application
 * properties are read by key through DWApplicationConfigUtils, and host identity, server URL and
 * app-auth settings come from the DWEAIProperties instance. The HTTP connection idle time comes
 * from DWEAIFuseProperties. Each getter reads its source on every call.
 */
package dap.framework.service.component.eai;

import com.dap.component.eai.api.EaiConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.eai.DWEAIFuseProperties;
import com.drarenor.app.eai.DWEAIProperties;

/**
 *  提供不同框架下的EAI组件适配
 *
 */
public class DapEaiConfigProvider implements EaiConfigProvider {

    @Override
    public String getEaiHostVer() {
        return DWApplicationConfigUtils.getProperty("eaiHostVer");
    }

    @Override
    public String getLmcUrl() {
        return DWApplicationConfigUtils.getProperty("lmcUrl");
    }

    @Override
    public String getIamApToken() {
        return DWApplicationConfigUtils.getProperty("iamApToken");
    }

    @Override
    public String getAppToken() {
        // The app token, the secret and the exclusion check all come from the attach-app-auth
        // section of DWEAIProperties.
        return DWEAIProperties.getProperties().getAttachAppAuthProperties().getAppToken();
    }

    @Override
    public String getAppSecret() {
        return DWEAIProperties.getProperties().getAttachAppAuthProperties().getAppSecret();
    }

    @Override
    public String getCallbackId() {
        // Always returns this fixed literal rather than a configured value.
        return "@call-back-no-prod@";
    }

    @Override
    public boolean isExclude(String prod) {
        // The attach-app-auth settings decide whether prod is excluded; this adapter adds no rule
        // of its own.
        return DWEAIProperties.getProperties().getAttachAppAuthProperties().isExclude(prod);
    }

    @Override
    public long getHttpClientConnectionMaxIdleTime() {
        return DWEAIFuseProperties.getHttpClientConnectionMaxIdleTime();
    }

    @Override
    public String getHostProd() {
        return DWEAIProperties.getProperties().getHostProd();
    }

    @Override
    public String getHostVer() {
        return DWEAIProperties.getProperties().getHostVer();
    }

    @Override
    public String getHostIp() {
        return DWEAIProperties.getProperties().getHostIp();
    }

    @Override
    public String getHostId() {
        return DWEAIProperties.getProperties().getHostId();
    }

    @Override
    public String getServerUrl() {
        return DWEAIProperties.getProperties().getServerUrl();
    }

    @Override
    public boolean isStandardHostProduct() {
        return DWEAIProperties.getProperties().isStandardHostProduct();
    }
}
