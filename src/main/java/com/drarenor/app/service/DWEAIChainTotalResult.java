/*
 * Adds no fields. It only marks a DWEAIResult as the chain's final outcome and builds std_data in
 * the same way.
 */
package com.drarenor.app.service;

import java.util.Map;

/**
 * 同步链路的最终结果，作为发起链路的请求的响应
 */
public class DWEAIChainTotalResult extends DWEAIResult {

    public DWEAIChainTotalResult(String code, String sqlCode, String description, Map<String, Object> parameter) {
        super(code, sqlCode, description, parameter);
    }
}
