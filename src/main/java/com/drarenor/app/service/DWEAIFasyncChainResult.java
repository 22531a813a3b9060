/*
 * Bundles the immediate reply, the chain parameters, the chain task to run later and the task for
 * the error path. It only holds references and runs nothing itself.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.eai.FasyncChainTask;

import java.util.Map;

/**
 * 异步链路的起点：暂存链路参数，先以 DWEAIResult 响应，再在异步线程执行 FasyncChainTask；
 * 任务出错时回调异常结果并交给 callbackTaskOnException
 */
public class DWEAIFasyncChainResult {

    private DWEAIResult dwEaiResult;
    /**
     * Stored by reference, so later edits by the caller are visible to whoever reads it.
     */
    private Map<String, Object> chainParameter;
    private FasyncChainTask fasyncChainTask;
    private CallbackTask callbackTaskOnException;

    public DWEAIFasyncChainResult(DWEAIResult dwEaiResult, Map<String, Object> chainParameter,
                                  FasyncChainTask fasyncChainTask, CallbackTask callbackTaskOnException) {
        this.dwEaiResult = dwEaiResult;
        this.chainParameter = chainParameter;
        this.fasyncChainTask = fasyncChainTask;
        this.callbackTaskOnException = callbackTaskOnException;
    }

    public DWEAIResult getDWEAIResult() {
        return dwEaiResult;
    }

    public Map<String, Object> getChainParameter() {
        return chainParameter;
    }

    public FasyncChainTask getFasyncChainTask() {
        return fasyncChainTask;
    }

    public CallbackTask getCallbackTaskOnException() {
        return callbackTaskOnException;
    }

    /**
     * Delegates to the immediate reply. If its digiSrvcode was set, that value wins; otherwise
     * defaultSrvcode is returned.
     */
    public DigiSrvcode getDigiSrvcodeOrDefault(DigiSrvcode defaultSrvcode) {
        return dwEaiResult.getDigiSrvcodeOrDefault(defaultSrvcode);
    }
}
