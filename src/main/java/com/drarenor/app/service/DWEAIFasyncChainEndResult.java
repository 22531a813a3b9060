/*
 * Bundles three things: the reply for the current callback, the final task result to send back,
 * and the task that receives the response to that send.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.DigiSrvcode;

/**
 * 异步链路结束：以 DWEAIResult 响应本次回调，再将链路的最终结果回调给 ESP，回调的响应交给 CallbackTask
 */
public class DWEAIFasyncChainEndResult {

    private DWEAIResult dwEaiResult;
    private DWEAIFasyncTaskResult dwEaiFasyncTaskResult;
    private CallbackTask callbackTask;

    public DWEAIFasyncChainEndResult(DWEAIResult dwEaiResult, DWEAIFasyncTaskResult dwEaiFasyncTaskResult,
                                     CallbackTask callbackTask) {
        this.dwEaiResult = dwEaiResult;
        this.dwEaiFasyncTaskResult = dwEaiFasyncTaskResult;
        this.callbackTask = callbackTask;
    }

    public DWEAIResult getDWEAIResult() {
        return dwEaiResult;
    }

    public DWEAIFasyncTaskResult getDWEAIFasyncTaskResult() {
        return dwEaiFasyncTaskResult;
    }

    public CallbackTask getCallbackTask() {
        return callbackTask;
    }

    /**
     * The srvcode comes from dwEaiResult only. Any srvcode set on dwEaiFasyncTaskResult is not
     * consulted here, and a null dwEaiResult throws NullPointerException.
     */
    public DigiSrvcode getDigiSrvcodeOrDefault(DigiSrvcode defaultSrvcode) {
        return dwEaiResult.getDigiSrvcodeOrDefault(defaultSrvcode);
    }
}
