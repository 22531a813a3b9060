/*
 * Holds only the chain parameter map, stored by reference, so later changes the caller makes to
 * that map show through.
 */
package com.drarenor.app.service;

import java.util.Map;

/**
 * 同步链路的起点：暂存链路参数，请求等待链路结束后以其最终结果响应
 */
public class DWEAIChainResult {

    private Map<String, Object> chainParameter;

    public DWEAIChainResult(Map<String, Object> chainParameter) {
        this.chainParameter = chainParameter;
    }

    public Map<String, Object> getChainParameter() {
        return chainParameter;
    }
}
