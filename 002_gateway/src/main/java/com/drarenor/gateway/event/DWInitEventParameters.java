/*
 * Wraps the JSON body of an initialization request and gives typed reads of its fields through the
 * map from getPararmeters(), which the constructor fills by calling the inherited initialize. The
 * goods code and enabled modules are derived from the "authorizations" list and are cached in
 * fields after the first lookup.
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
 * initialize 事件参数实现类
 * DWInitializationEvent.onInitialize方法参数
 *
 */
public class DWInitEventParameters extends DWDefaultParameters {

	/**
	 * 商品代码
	 */
	private String goodsCode = null;
	/**
	 * 开通模组
	 */
	private Set<String> enabledModules = null;

	public DWInitEventParameters(String jsonString) {
		this.initialize(jsonString);
	}

	/**
	 * 获取 userId，不存在时返回空字符串
	 * 
	 * @return
	 */
	public String getUserId() {
		return (String) this.getPararmeters().getOrDefault("userId", "");
	}
	
	/**
	 * 获取 userName，不存在时返回空字符串
	 * 
	 * @return
	 */
	public String getUserName() {
		return (String) this.getPararmeters().getOrDefault("userName", "");
	}

	/**
	 * 获取 tenantId，不存在时返回空字符串
	 * @return
	 */
	public String getTenantId() {
		return (String) this.getPararmeters().getOrDefault("tenantId", "");
	}

	/**
	 * tenantSid is long type
	 * @return
	 */
	public Long getTenantSid(){
		/* Gson parse Long type(e.g.447129007980698L) to double type,and make digits lost precision
		*  so 447129007980698L may parse to 447129007980698.0
		*  */
		Object data = this.getPararmeters().get("tenantSid");
		Long tenantSid = null;
		// Example: Gson yields 447129007980698.0 as a Double, and longValue() turns it back into
		// 447129007980698.
		if (data instanceof Number) {
			tenantSid = ((Number) data).longValue();
		}else{
			// A string value must be a plain integer such as "123"; otherwise parseLong throws
			// NumberFormatException.
			tenantSid = Long.parseLong(data.toString());
		}
		return tenantSid;
	}

	public String getTenantName(){
		return (String) this.getPararmeters().getOrDefault("tenantName", "");
	}

	public List<Map<String, Object>> getAuthorizations() {
		@SuppressWarnings("unchecked")
		List<Map<String,Object>> authorizations = (List<Map<String, Object>>) this.getPararmeters().get("authorizations");
		if (authorizations == null){
			// Missing authorizations become an empty immutable list, so callers can iterate
			// without a null check.
			authorizations =  Collections.emptyList();
		}
		return authorizations;
	}

	/**
	 * 获取 goodsCode
	 * @return
	 */
	public String getGoodsCode(){
		// Takes the "code" of the first authorization that has one; for example, [{}, {code:"X"},
		// {code:"Y"}] gives "X". If no authorization has a code, the field stays null and the list
		// is scanned again on the next call.
		if(this.goodsCode == null){
			List<Map<String,Object>> authorizations = this.getAuthorizations();
			for (Map<String,Object> map : authorizations) {
				this.goodsCode = (String) map.get("code");
				if(this.goodsCode != null){
					break;
				}
			}
		}
		return this.goodsCode;
	}

	/**
	 * 获取 enabledModules
	 * @return
	 */
	public Set<String> getEnabledModules(){
		// Gathers the non-null module ids from every authorization's
		// sellingStrategy.enabledModules into one set; for example, [{id:a},{id:b}] and
		// [{id:b},{}] give {a, b}. The set is created before scanning, so even an empty result is
		// cached, and the same mutable set is returned on every call.
		if(this.enabledModules == null){
			List<Map<String,Object>> authorizations = this.getAuthorizations();
			this.enabledModules = new HashSet<>();
			for (Map<String,Object> map : authorizations) {
				Map<String,Object> sellingStrategy = (Map<String, Object>) map.get("sellingStrategy");
				// An authorization without a sellingStrategy contributes no modules.
				if (sellingStrategy == null) sellingStrategy = Collections.emptyMap();
				List<Map<String,Object>> oneEnabledModules = (List<Map<String, Object>>) sellingStrategy.get("enabledModules");
				if (oneEnabledModules != null){
					List<String> enabledModuleNames = oneEnabledModules.stream()
							.map(module -> (String) module.get("id"))
							.filter(id -> id != null)
							.collect(Collectors.toList());
					enabledModules.addAll(enabledModuleNames);
				}
			}
		}
		return this.enabledModules;
	}

}
