/*
 * Carries the immediate reply, the background task, its callback task and optional thread pool
 * settings. The three-argument constructor leaves rate limiting off, the pool name null and the
 * size 0. The five-argument constructor chains to it and then turns rate limiting on.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.eai.FasyncTask;

/**
 * 异步 EAI 结果：先以 DWEAIResult 响应，再在异步线程执行 FasyncTask，其结果回调后交给 CallbackTask
 */
public class DWEAIFasyncResult {

    private DWEAIResult dwEaiResult;
    private FasyncTask fasyncTask;
    private CallbackTask callbackTask;
    private String fasyncTaskPoolName;
    private int fasyncTaskPoolSize;
    /**
     * True only after the five-argument constructor has run. Readers should check this flag before
     * using the pool name and size, which otherwise hold their default values.
     */
    private boolean fasyncRateLimit;

    public DWEAIFasyncResult(DWEAIResult dwEaiResult, FasyncTask fasyncTask, CallbackTask callbackTask) {
        this.dwEaiResult = dwEaiResult;
        this.fasyncTask = fasyncTask;
        this.callbackTask = callbackTask;
    }

    /**
     * 限流：任务在名为 poolName、大小为 poolSize 的线程池执行；poolName 为 null 时用共用的线程池
     */
    public DWEAIFasyncResult(DWEAIResult dwEaiResult, FasyncTask fasyncTask, CallbackTask callbackTask,
                             String fasyncTaskPoolName, int fasyncTaskPoolSize) {
        // Chaining first sets the three shared fields, then the pool settings. For example, (r, t,
        // c, "import", 4) gives a pool named import of size 4 with rate limiting on.
        this(dwEaiResult, fasyncTask, callbackTask);
        this.fasyncTaskPoolName = fasyncTaskPoolName;
        this.fasyncTaskPoolSize = fasyncTaskPoolSize;
        this.fasyncRateLimit = true;
    }

    public DWEAIResult getDWEAIResult() {
        return dwEaiResult;
    }

    public FasyncTask getFasyncTask() {
        return fasyncTask;
    }

    public CallbackTask getCallbackTask() {
        return callbackTask;
    }

    public String getFasyncTaskPoolName() {
        return fasyncTaskPoolName;
    }

    public int getFasyncTaskPoolSize() {
        return fasyncTaskPoolSize;
    }

    public boolean isFasyncRateLimit() {
        return fasyncRateLimit;
    }

    public DigiSrvcode getDigiSrvcodeOrDefault(DigiSrvcode defaultSrvcode) {
        return dwEaiResult.getDigiSrvcodeOrDefault(defaultSrvcode);
    }
}
