/*
 * Keyed argument bag handed to a fuse's execute call and backed by a ConcurrentHashMap; setting
 * null removes the key, so get returns null both for keys never set and for keys set to null.
 */
package com.drarenor.gateway.fuse.execute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWFuseParameter {
	private Map<String, Object> parameter;
	
	public DWFuseParameter() {
		this.parameter = new ConcurrentHashMap<String, Object>();
	}
	
	public Object get(String key) {
		return this.parameter.getOrDefault(key, null);
	}
	
	public void set(String key, Object value) {
		if (value == null) {
			// ConcurrentHashMap 不存 null：移除后 get 同样得到 null
			this.parameter.remove(key);
		} else {
			this.parameter.put(key, value);
		}
	}
	
}
