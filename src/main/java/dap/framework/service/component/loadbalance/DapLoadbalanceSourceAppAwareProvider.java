/*
 * Answers source-application questions for load balancing by delegating to DWSourceAppAwareUtils:
 * whether an application ID has source info in the merged application info, which source
 * application a group maps to, and the current application ID.
 */
package dap.framework.service.component.loadbalance;

import com.dap.component.loadbalance.api.LoadbalanceSourceAppAwareProvider;
import com.drarenor.app.merge.DWSourceAppAwareUtils;

/**
 * 返回agg應用的提供者
 */
public class DapLoadbalanceSourceAppAwareProvider implements LoadbalanceSourceAppAwareProvider {
    /**
     * 判斷該應用的來源資訊是否不存在
     *
     * @return
     */
    @Override
    public boolean isSourceInfoNull(String appId) {
        // Returns true only when the merged info returns null source info for this appId.
        return DWSourceAppAwareUtils.getAppMergedInfo().getSourceInfo(appId) == null;
    }

    /**
     * 取得群組對應的來源應用ID
     *
     * @return
     */
    @Override
    public String getSourceAppId(String groupName) {
        String sourceAppId = DWSourceAppAwareUtils.getSourceAppId(groupName);
        return sourceAppId;
    }

    @Override
    public String getCurrentAppId() {
        String currentAppId = DWSourceAppAwareUtils.getCurrentAppId();
        return currentAppId;
    }

}
