/*
 * Holds a data source update's raw JSON body, handed to the inherited initialize once the parent
 * is constructed.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;

/**
 * 資料源更新事件的參數 (request body 的 json)
 */
public class DWDataSourceEventParameters extends DWDefaultParameters {

	public DWDataSourceEventParameters(String jsonString) {
		super();
		this.initialize(jsonString);
	}
}
