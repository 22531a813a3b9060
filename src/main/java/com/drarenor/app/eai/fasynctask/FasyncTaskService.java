/*
 * Persistence contract for asynchronous tasks keyed by digiReqId: insert, mark as started, delete,
 * and list the tasks still waiting.
 */
package com.drarenor.app.eai.fasynctask;

import java.util.List;
import java.util.Map;

/**
 * 异步任务的持久化(可选的扩展点 dwEaiFasyncTaskService，本程序未提供实现)
 */
public interface FasyncTaskService {

    void insertFasyncTask(String digiReqId, String tenantId, Map<String, Object> requestHeaders, String messageBody);

    /**
     * 任务开始执行
     */
    void updateFasyncTask(String digiReqId);

    void deleteFasyncTask(String digiReqId);

    List<FasyncTaskVo> getWaitingFasyncTasks();
}
