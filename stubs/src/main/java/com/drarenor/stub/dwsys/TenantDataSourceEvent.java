/*
 * Stand-in module DWSys (stubs/): a module's datasource update event; keeps the datasource settings it is
 * sent per tenant. Registered in DWDataSourceEventConfig from dw-module-DWSys-events.xml.
 */
package com.drarenor.stub.dwsys;

import com.drarenor.gateway.event.DWDataSourceEvent;
import com.drarenor.gateway.event.DWDataSourceEventParameters;
import com.drarenor.gateway.event.DWDataSourceEventResult;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TenantDataSourceEvent implements DWDataSourceEvent {

    private final Map<String, Map<String, Object>> dataSources = new TreeMap<>();

    /**
     * params.tenantId 的资料源设定为 params 中 appId 与 tenantId 以外的值
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized DWDataSourceEventResult doInvoke(DWDataSourceEventParameters parameters) {
        Map<String, Object> dataSource = new HashMap<>((Map<String, Object>) parameters.getPararmeters().get("params"));
        dataSource.remove("appId");
        String tenantId = (String) dataSource.remove("tenantId");
        if (tenantId == null) {
            throw new IllegalArgumentException("params.tenantId is required");
        }
        dataSources.put(tenantId, dataSource);
        Map<String, Object> data = new HashMap<>();
        data.put("tenantId", tenantId);
        data.put("dataSource", dataSource);
        data.put("tenants", dataSources.keySet());
        return new DWDataSourceEventResult(this, true, "datasource of tenant " + tenantId + " updated", data);
    }
}
