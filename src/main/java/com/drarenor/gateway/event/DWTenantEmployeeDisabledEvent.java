/*
 * Event whose getters read the tenant, user and employee ids from the parameter map by key and
 * cast each to String.
 */
package com.drarenor.gateway.event;

import java.util.Map;

/**
 * 租戶員工停用事件
 */
public class DWTenantEmployeeDisabledEvent extends DWEvent {
  public String getEmpId(){
    return (String)get("empId");
  }

  public String getUserId(){
    return (String)get("userId");
  }

  public String getTenantId(){
    return (String)get("tenantId");
  }

  public DWTenantEmployeeDisabledEvent(Object source, Map<String, Object> parameters) {
    super(source, parameters);
  }
}
