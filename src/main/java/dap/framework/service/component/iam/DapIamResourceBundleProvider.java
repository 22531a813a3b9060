/*
 * Gives the IAM component localized text and the current locale. Application-layer messages are
 * resolved through DWApplicationMessageResourceBundleUtils, and the locale comes from
 * DWResourceBundleUtils.
 */
package dap.framework.service.component.iam;

import com.dap.component.iam.api.IamResourceBundleProvider;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;
import com.drarenor.app.resource.DWResourceBundleUtils;

import java.util.Locale;

/**
 *  提供不同框架下的IAM组件适配
 *
 */
public class DapIamResourceBundleProvider implements IamResourceBundleProvider {

    @Override
    public String getApplicationLayerValue(String key,String defaultValue,Object... patternArguments) {
        // Unlike getApplicationLayerMessage, this variant passes a default value into the lookup,
        // and patternArguments are forwarded unchanged.
        return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(key,defaultValue,patternArguments);
    }

    @Override
    public String getApplicationLayerMessage(String key,Object... patternArguments) {
        return DWApplicationMessageResourceBundleUtils.getString(key,patternArguments);
    }

    @Override
    public Locale getCurrentLocale() {
        return DWResourceBundleUtils.getCurrentLocale();
    }
}
