/*
 * Stand-in module DWSys (stubs/): listens to the tenant user joined notice and records what it was told.
 */
package com.drarenor.stub.dwsys;

import com.drarenor.gateway.event.DWEventListener;
import com.drarenor.gateway.event.DWEventProcessResult;
import com.drarenor.gateway.event.DWTenantUserJoinedEvent;

import java.util.ArrayList;
import java.util.List;

public class TenantUserJoinedListener implements DWEventListener<DWTenantUserJoinedEvent> {

    private final List<String> joined = new ArrayList<>();

    @Override
    public synchronized DWEventProcessResult<DWTenantUserJoinedEvent> onEvent(DWTenantUserJoinedEvent event) {
        joined.add(event.getUserId() + "@" + event.getTenantId());
        DWEventProcessResult<DWTenantUserJoinedEvent> result = new DWEventProcessResult<>(event);
        result.setMessage("user " + event.getUserId() + " joined tenant " + event.getTenantId() + ", joined so far: " + joined);
        return result;
    }
}
