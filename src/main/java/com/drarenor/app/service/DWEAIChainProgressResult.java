/*
 * Carries the chain parameters to keep, together with the reply for this callback. The srvcode is
 * taken from that reply.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.DigiSrvcode;

import java.util.Map;

/**
 * 链路进行中的回调结果：暂存链路参数，以 DWEAIResult 响应(并记入链路历史)
 */
public class DWEAIChainProgressResult {

    private Map<String, Object> chainParameter;
    private DWEAIResult dwEaiResult;

    public DWEAIChainProgressResult(Map<String, Object> chainParameter, DWEAIResult dwEaiResult) {
        this.chainParameter = chainParameter;
        this.dwEaiResult = dwEaiResult;
    }

    public Map<String, Object> getChainParameter() {
        return chainParameter;
    }

    public DWEAIResult getDWEAIResult() {
        return dwEaiResult;
    }

    /**
     * Delegates to dwEaiResult, so the constructor must receive a non-null result, or this call
     * throws NullPointerException.
     */
    public DigiSrvcode getDigiSrvcodeOrDefault(DigiSrvcode defaultSrvcode) {
        return dwEaiResult.getDigiSrvcodeOrDefault(defaultSrvcode);
    }
}
