/*
 * Stand-in module DWSys (stubs/): listens to the tenant employee disabled notice and records what it was told.
 */
package com.drarenor.stub.dwsys;

import com.drarenor.gateway.event.DWEventListener;
import com.drarenor.gateway.event.DWEventProcessResult;
import com.drarenor.gateway.event.DWTenantEmployeeDisabledEvent;

import java.util.ArrayList;
import java.util.List;

public class TenantEmployeeDisabledListener implements DWEventListener<DWTenantEmployeeDisabledEvent> {

    private final List<String> disabled = new ArrayList<>();

    @Override
    public synchronized DWEventProcessResult<DWTenantEmployeeDisabledEvent> onEvent(DWTenantEmployeeDisabledEvent event) {
        if (event.getEmpId() == null) {
            throw new IllegalArgumentException("empId is required");
        }
        disabled.add(event.getEmpId() + "@" + event.getTenantId());
        DWEventProcessResult<DWTenantEmployeeDisabledEvent> result = new DWEventProcessResult<>(event);
        result.setMessage("employee " + event.getEmpId() + " of tenant " + event.getTenantId() + " disabled, disabled so far: " + disabled);
        return result;
    }
}
