/*
 * Stand-in for the DWSys platform module (not part of this program): keeps which tenants' schedules are
 * stopped; registered as module DWSys from dw-module-DWSys.xml.
 */
package com.drarenor.stub.dwsys;

import com.drarenor.app.service.DWOnLoad;
import com.drarenor.app.service.DWServiceResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantScheduleBatchService implements ITenantScheduleBatchService {

    private static Log log = LogFactory.getLog(TenantScheduleBatchService.class);

    private final Set<Long> stoppedTenantSids = new TreeSet<>();

    @DWOnLoad
    public void onLoad() {
        log.info("DWSys stand-in loaded, stopped schedules: " + stoppedTenantSids);
    }

    /**
     * 停用租户的排程，params.tenantSid为租户sid清单
     */
    @Override
    public synchronized DWServiceResult postStop(Map<String, Object> params) {
        List<Long> changed = new ArrayList<>();
        for (Long tenantSid : toTenantSids(params)) {
            if (stoppedTenantSids.add(tenantSid)) {
                changed.add(tenantSid);
            }
        }
        return result("stopped", changed);
    }

    /**
     * 启用租户的排程，params.tenantSid为租户sid清单
     */
    @Override
    public synchronized DWServiceResult postStart(Map<String, Object> params) {
        List<Long> changed = new ArrayList<>();
        for (Long tenantSid : toTenantSids(params)) {
            if (stoppedTenantSids.remove(tenantSid)) {
                changed.add(tenantSid);
            }
        }
        return result("started", changed);
    }

    private DWServiceResult result(String action, List<Long> changed) {
        Map<String, Object> data = new HashMap<>();
        data.put(action, changed);
        data.put("stoppedTenantSids", new ArrayList<>(stoppedTenantSids));
        log.info("DWSys schedules " + action + ": " + changed + ", stopped now: " + stoppedTenantSids);
        return new DWServiceResult(true, action + " " + changed.size() + " tenant schedule(s)", data);
    }

    private List<Long> toTenantSids(Map<String, Object> params) {
        List<Long> tenantSids = new ArrayList<>();
        for (Object tenantSid : (List<?>) params.get("tenantSid")) {
            tenantSids.add(((Number) tenantSid).longValue());
        }
        return tenantSids;
    }
}
