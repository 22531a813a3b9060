/*
 * Reads scheduler settings from application properties through DWApplicationConfigUtils, and
 * tenant and call-chain switches from DWTenantUtils and DWServiceChainUtils, passing each value on
 * with nothing cached here. The numeric getters turn the property text into a long with
 * Long.parseLong, so a property or default that is not whole-number text makes them throw
 * NumberFormatException.
 */
package dap.framework.service.component.schedule;

import com.dap.component.schedule.api.ScheduleConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.utils.DWServiceChainUtils;
import com.drarenor.utils.DWTenantUtils;

/**
 * 定时任务配置提供
 */
public class DapScheduleConfigProvider implements ScheduleConfigProvider {
    /**
     * 获取定时任务返回结果是否需要被json化
     * @param defaultValue  默认值
     * @return  定时任务返回结果是否需要被json化
     */
    @Override
    public String isScheduleJsonOutput(String defaultValue){
        // Returned as the raw property text rather than a boolean, so the caller decides how to
        // read values such as "true".
        String isScheduleJsonOutputString = DWApplicationConfigUtils.getProperty("isScheduleJsonOutput", defaultValue);
        return isScheduleJsonOutputString;
    }

    /**
     * 根据列名获取租户标识
     * @return 根据列名获取租户标识
     */
    @Override
    public String getTenantTagByColumnName(){
        String tenantTagByColumnName = DWTenantUtils.getTenantTagByColumnName();
        return tenantTagByColumnName;
    }

    /**
     * 获取租户字段名
     * @return 租户字段名
     */
    @Override
    public String getTenantColumnName(){
        String tenantColumnName = DWTenantUtils.getTenantColumnName();
        return tenantColumnName;
    }

    /**
     * 是否开启租户
     * @return 是否开启租户
     */
    @Override
    public boolean isTenantEnabled(){
        boolean tenantEnabled = DWTenantUtils.isTenantenabled();
        return tenantEnabled;
    }

    /**
     * 获取IAM的租户sid
     * @return IAM的租户sid
     */
    @Override
    public String getIamTenantSidKey(){
        String iamTenantSidKey = DWTenantUtils.getIAMTenantSidKey();
        return iamTenantSidKey;
    }

    /**
     * 获取分布式模式下任务worker超时时间
     * @param defaultValue  默认值
     * @return 分布式模式下任务worker超时时间
     */
    @Override
    public long getDistributedScheduleWorkerTimeout(String defaultValue){
        // A null default is replaced by "30" before the lookup, so with no property set and a null
        // default this returns 30; it is the only getter here with a built-in fallback.
        long workerTimeout = Long.parseLong(DWApplicationConfigUtils.getProperty("distributedScheduleWorkerTimeout",
                defaultValue != null ? defaultValue : "30"));
        return workerTimeout;
    }

    /**
     * worker等待超时时长
     * @param defaultValue  默认值
     * @return worker超时时长
     */
    @Override
    public long getWorkerTimeout(String defaultValue) {
        // The caller's default is passed through unchanged, so it must be numeric text for the
        // parse to succeed when the property is unset.
        long workerTimeout = Long.parseLong(DWApplicationConfigUtils.getProperty("workerTimeout", defaultValue));
        return workerTimeout;
    }

    /**
     * 获取消费worker心跳周期
     * @param defaultValue 默认值
     * @return 消费worker心跳周期
     */
    @Override
    public long getWorkerHeartbeatInterval(String defaultValue){
        long heartbeatInterval = Long.parseLong(DWApplicationConfigUtils.getProperty("workerHeartbeatInterval", defaultValue));
        return heartbeatInterval;
    }

    /**
     * 获取消费者重连周期
     * @param defaultValue 默认值
     * @return 消费者重连周期
     */
    @Override
    public long getWorkerReconnectInterval(String defaultValue){
        long reconnectInterval = Long.parseLong(DWApplicationConfigUtils.getProperty("workerReconnectInterval", defaultValue));
        return reconnectInterval;
    }

    /**
     * 获取服务端口号
     * @return 服务端口号
     */
    @Override
    public String getServerPort(){
        // Read without a default, so the result is whatever the configuration lookup gives when
        // "serverPort" is unset.
        String serverPort = DWApplicationConfigUtils.getProperty("serverPort");
        return serverPort;
    }

    /**
     * 调用链功能是否开启
     * @return 调用链功能是否开启
     */
    @Override
    public boolean isServiceChainEnabled(){
        boolean serviceChainEnabled = DWServiceChainUtils.isServiceChainEnabled();
        return serviceChainEnabled;
    }
}
