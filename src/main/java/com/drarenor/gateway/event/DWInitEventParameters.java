/*
 * Built from a JSON string handed to initialize, and reads tenant, user and authorization values
 * from the resulting parameter map. The plain getters fall back to an empty string. getGoodsCode
 * and getEnabledModules walk the authorizations list and cache what they find in fields, so later
 * calls reuse it.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 在 tenant 初始化時提供取得授權資訊，例如商品代碼與開通模組的 id
 * 
 *
 */
public class DWInitEventParameters extends DWDefaultParameters {

  private String goodsCode = null;
  private Set<String> enabledModules = null;

  public DWInitEventParameters(String jsonString) {
    super();

    this.initialize(jsonString);
  }

  public String getUserId() {
    return (String) this.getPararmeters().getOrDefault("userId", "");
  }

  public String getUserName() {
    return (String) this.getPararmeters().getOrDefault("userName", "");
  }
  
  public String getTenantId() {
    return (String) this.getPararmeters().getOrDefault("tenantId", "");
  }

  public Long getTenantSid() {

    // tenantSid must be present. A Number is narrowed with longValue (42.0 gives 42) and anything
    // else is parsed from its text, so a missing key or non-numeric text throws.
    Object data = this.getPararmeters().get("tenantSid");
    Long tenantSid = null;
    if (data instanceof Number) {
      tenantSid = ((Number) data).longValue();
    } else {
      tenantSid = Long.parseLong(data.toString());
    }

    return tenantSid;
  }

  public String getTenantSidString() {
    Object data = this.getPararmeters().get("tenantSid");
    // Numbers are rendered without a fraction (42.0 gives "42"). Any other value must already be a
    // String, and a missing key yields null.
    return data instanceof Number ? String.valueOf(((Number) data).longValue()) : (String) data;
  }

  public String getTenantName() {
    return (String) this.getPararmeters().getOrDefault("tenantName", "");
  }

  /**
   * Get the authorization list of given application id
   * 
   * @return if application is authorized, a list of authorized information such as goods code,
   *         registration number and tenant's modules is returned, or a empty list is returned.
   */
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> getAuthorizations() {
    List<Map<String, Object>> authorizations =
        (List<Map<String, Object>>) this.getPararmeters().get("authorizations");
    // An absent key gives an empty list, so callers can iterate without a null check.
    if (authorizations == null) {
      authorizations = Collections.emptyList();
    }

    return authorizations;
  }

  /**
   * Get the goods code from passed data.
   * 
   * @return the found goods code, or null.
   */
  public String getGoodsCode() {

    // 如果 goodsCode 為空才去取，避免重複取值
    if (this.goodsCode == null) {
      List<Map<String, Object>> authorizations = this.getAuthorizations();

      // 取出授權的 goodsCode
      for (Map<String, Object> item : authorizations) {
        // Takes the first non-null code in list order, e.g. [{code: null}, {code: "G1"}] gives
        // "G1". If no item has one, the field stays null and the search reruns on the next call.
        this.goodsCode = (String) item.get("code");

        if (this.goodsCode != null) {
          break;
        }
      }

    }

    return this.goodsCode;
  }

  @SuppressWarnings("unchecked")
  public Set<String> getEnabledModules() {
    // 如果 enabledModules 為空才去取，避免重複取值
    if (this.enabledModules == null) {
      List<Map<String, Object>> authorizations = this.getAuthorizations();
      // The set is created before the loop, so once computed it is cached even when empty, and
      // callers receive this same mutable instance.
      this.enabledModules = new HashSet<>();

      // 取出選購的 enabledModules
      for (Map<String, Object> item : authorizations) {
        // 取出 selling strategy
        Map<String, Object> sellingStrategy = (Map<String, Object>) item.get("sellingStrategy");
        if (sellingStrategy == null) {
          sellingStrategy = Collections.emptyMap();
        }

        List<Map<String, Object>> itemEnabledModules =
            (List<Map<String, Object>>) sellingStrategy.get("enabledModules");
        if (itemEnabledModules == null) {
          continue;
        } else {
          // Module ids from all authorizations are merged and null ids are dropped. The HashSet
          // collapses an id listed by two authorizations into one entry.
          List<String> enabledModuleNames = itemEnabledModules.stream()
              .map(module -> (String) module.get("id")).filter(id -> id != null).collect(Collectors.toList());
          this.enabledModules.addAll(enabledModuleNames);
        }
      }

    }

    return this.enabledModules;
  }

}
