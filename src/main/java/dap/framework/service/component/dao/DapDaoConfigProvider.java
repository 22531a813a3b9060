/*
 * Implements the DAO component's configuration lookups by delegating each call to static helpers:
 * application config, application and module property files, and tenant settings. Every method
 * returns the helper's value unchanged, except dbUseGlobalCryptoKey, which normalizes its flag to
 * exactly "true" or "false". Module-layer lookups take a properties file name plus a module name,
 * while application-layer lookups take only the file name, so callers choose the scope by which
 * method they call. Nothing is cached here, so each call reflects the helpers' current state.
 */
package dap.framework.service.component.dao;

import com.dap.component.dao.api.DaoConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.module.DWModulePropertiesUtils;
import com.drarenor.utils.DWTenantUtils;

import java.util.Properties;

public class DapDaoConfigProvider implements DaoConfigProvider {
    /**
     * Keys read from application config by getSeataEnabled, getAppId and dbUseGlobalCryptoKey
     * respectively.
     */
    public static final String PROPERTY_NAME_SEATA = "seata.enabled";
    public static final String PROPERTY_NAME_APP_ID = "appId";
    public static final String PROPERTY_NAME_DB_USE_GOLBAL_CRYPTO_KEY = "dbUseGlobalCryptoKey";

    @Override
    public String getSeataEnabled(final String defaultValue) {
        final String seataEnabled = DWApplicationConfigUtils.getProperty(PROPERTY_NAME_SEATA, defaultValue);
        return seataEnabled;
    }

    @Override
    public String getAppId(final String defaultValue) {
        final String appId = DWApplicationConfigUtils.getProperty(PROPERTY_NAME_APP_ID, defaultValue);
        return appId;
    }

    /**
     * Each layer has two overloads: this one returns whatever the helper yields for a missing key,
     * and the other forwards the caller's default to the helper.
     */
    @Override
    public String getModuleLayerValue(final String propertiesName, final String moduleName, final String key) {
        final String value = DWModulePropertiesUtils.getProperty(propertiesName, moduleName, key);
        return value;
    }

    @Override
    public String getModuleLayerValue(final String propertiesName, final String moduleName, final String key, final String defaultValue) {
        final String value = DWModulePropertiesUtils.getProperty(propertiesName, moduleName, key, defaultValue);
        return value;
    }

    /**
     * Returns the whole properties set for a file in one module, the counterpart of the single-key
     * lookups above.
     */
    @Override
    public Properties getModuleLayerProperties(final String propertiesName, final String moduleName) {
        final Properties properties = DWPropertiesUtils.getApplicationModuleProperties(propertiesName, moduleName);
        return properties;
    }

    @Override
    public String getApplicationLayerValue(final String propertiesName, final String key) {
        final String value = DWApplicationPropertiesUtils.getProperty(propertiesName, key);
        return value;
    }

    @Override
    public String getApplicationLayerValue(final String propertiesName, final String key, final String defaultValue) {
        final String value = DWApplicationPropertiesUtils.getProperty(propertiesName, key, defaultValue);
        return value;
    }

    @Override
    public Properties getApplicationLayerProperties(final String propertiesName) {
        final Properties properties = DWPropertiesUtils.getApplicationProperties(propertiesName);
        return properties;
    }

    /**
     * The tenant getters below all forward to DWTenantUtils, including the SQL name and value tags
     * and their ignore variants, so any change in that helper shows up on the next call.
     */
    @Override
    public boolean isTenantenabled() {
        final boolean tenantEnabled = DWTenantUtils.isTenantenabled();
        return tenantEnabled;
    }

    @Override
    public String getIAMTenantSidKey() {
        final String iamTenantSidKey = DWTenantUtils.getIAMTenantSidKey();
        return iamTenantSidKey;
    }

    @Override
    public String getTenantColumnName() {
        final String tenantColumnName = DWTenantUtils.getTenantColumnName();
        return tenantColumnName;
    }

    @Override
    public String getTenantTagByColumnName() {
        final String sqlTenantTag = DWTenantUtils.getTenantTagByColumnName();
        return sqlTenantTag;
    }

    @Override
    public String getSqlTenantNameTag() {
        final String sqlTenantNameTag = DWTenantUtils.getSqlTenantNameTag();
        return sqlTenantNameTag;
    }

    @Override
    public String getSqlTenantValueTag() {
        final String sqlTenantValueTag = DWTenantUtils.getSqlTenantValueTag();
        return sqlTenantValueTag;
    }

    @Override
    public String getTenantIgnoreTagByColumnName() {
        final String sqlIgnoreTenantTag = DWTenantUtils.getTenantIgnoreTagByColumnName();
        return sqlIgnoreTenantTag;
    }

    @Override
    public String getSqlIgnoreTenantNameTag() {
        final String sqlIgnoreTenantNameTag = DWTenantUtils.getSqlIgnoreTenantNameTag();
        return sqlIgnoreTenantNameTag;
    }

    @Override
    public String getSqlIgnoreTenantValueTag() {
        final String sqlIgnoreTenantValueTag = DWTenantUtils.getSqlIgnoreTenantValueTag();
        return sqlIgnoreTenantValueTag;
    }

    @Override
    public String dbUseGlobalCryptoKey() {
        // Only a case-insensitive "true" (for example "TRUE" or "True") yields "true". Any other
        // value, including a missing key, yields "false", so callers can compare against the
        // literal.
        final String value = DWApplicationConfigUtils.getProperty(PROPERTY_NAME_DB_USE_GOLBAL_CRYPTO_KEY, "");
        if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
            return Boolean.TRUE.toString();
        }

        return Boolean.FALSE.toString();
    }
}
