/*
 * Parses the schedule notice JSON and exposes its tenantSid list as Longs.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;

import java.util.ArrayList;
import java.util.List;

public class DWScheduleEventParameters extends DWDefaultParameters {
	
	public DWScheduleEventParameters(String jsonString) {
		super();
		this.initialize(jsonString);
	}

	/**
	 * 取得 Tenant Sid list
	 * 
	 * @return List<Long> tenantSids 要取服務的租戶們
	 */
	public List<Long> getTenantSidList() {

		List<Long> tenantSids = new ArrayList<Long>();
		
		Object data = this.getPararmeters().get("tenantSid");

		// Any non-list tenantSid, including a missing one, yields an empty list. Elements convert
		// through Number.longValue or parsed text, e.g. [3.0, "4"] gives [3, 4], and a null
		// element throws.
		if (data instanceof List) {
			List<Object> tenantSidList = (List<Object>) data;
			for(Object row:tenantSidList) {
				Long rowValue;
				if (row instanceof Number) {
				    rowValue = ((Number) row).longValue();
				} else {
					rowValue = Long.parseLong(row.toString());
				}
				tenantSids.add(rowValue);
			}
			
		} 

		return tenantSids;
	}
  
}
