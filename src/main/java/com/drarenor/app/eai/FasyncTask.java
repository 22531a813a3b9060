/*
 * Asynchronous unit of work whose returned result is what the callback sends back.
 */
package com.drarenor.app.eai;

import com.drarenor.app.service.DWEAIFasyncTaskResult;

/**
 * 在异步线程中执行的 EAI 任务，其结果回调给 ESP
 */
@FunctionalInterface
public interface FasyncTask {

    DWEAIFasyncTaskResult execute() throws Exception;
}
