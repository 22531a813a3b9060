/*
 * Event exposing a joining user's contact details, tenant id and app ids, each read from the
 * parameter map by key.
 */
package com.drarenor.gateway.event;

import java.util.List;
import java.util.Map;

/**
 * 租戶用戶加入事件
 */
public class DWTenantUserJoinedEvent extends DWEvent {
  public String getUserId(){
    return (String)get("userId");
  }

  public String getTelephone(){
    return (String)get("telephone");
  }

  public String getEmail(){
    return (String)get("email");
  }

  public String getTenantId(){
    return (String)get("tenantId");
  }

  /**
   * Unchecked cast: element types are only checked when entries are read.
   */
  public List<String> getAppIds(){
    return (List<String>)get("appIds");
  }

  public DWTenantUserJoinedEvent(Object source, Map<String, Object> parameters) {
    super(source, parameters);
  }
}
