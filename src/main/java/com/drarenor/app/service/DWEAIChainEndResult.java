/*
 * Pairs the reply to the current callback with the chain's total result. The srvcode choice is
 * delegated to the callback reply alone.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.DigiSrvcode;

/**
 * 同步链路结束：以 DWEAIResult 响应本次回调，链路最终结果交给等待中的起点请求
 */
public class DWEAIChainEndResult {

    private DWEAIResult dwEaiResult;
    private DWEAIChainTotalResult chainTotalResult;

    public DWEAIChainEndResult(DWEAIResult dwEaiResult, DWEAIChainTotalResult chainTotalResult) {
        this.dwEaiResult = dwEaiResult;
        this.chainTotalResult = chainTotalResult;
    }

    public DWEAIResult getDWEAIResult() {
        return dwEaiResult;
    }

    public DWEAIChainTotalResult getChainTotalResult() {
        return chainTotalResult;
    }

    /**
     * Uses the srvcode set on dwEaiResult, not the one on chainTotalResult. A null dwEaiResult
     * makes this call throw NullPointerException.
     */
    public DigiSrvcode getDigiSrvcodeOrDefault(DigiSrvcode defaultSrvcode) {
        return dwEaiResult.getDigiSrvcodeOrDefault(defaultSrvcode);
    }
}
