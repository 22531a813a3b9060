/*
 * Stand-in for the DWSys platform module (not part of this program): the tenant schedule service that
 * DWScheduleEventImpl calls when a tenant expires or is renewed.
 */
package com.drarenor.stub.dwsys;

import com.drarenor.app.service.DWServiceResult;

import java.util.Map;

/**
 * 租户排程的停用与启用
 */
public interface ITenantScheduleBatchService {

    DWServiceResult postStop(Map<String, Object> params);

    DWServiceResult postStart(Map<String, Object> params);
}
