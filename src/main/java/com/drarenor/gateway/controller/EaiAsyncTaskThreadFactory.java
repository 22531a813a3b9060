/*
 * Names the EAI async executor's threads from a configured prefix, an optional pool name and a
 * counter shared by every thread this factory creates.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.eai.DWEAIProperties;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EAI 异步任务线程池的线程工厂，线程名为 前缀 + [线程池名-] + 序号
 */
public class EaiAsyncTaskThreadFactory implements ThreadFactory {

    /**
     * Starts at 1 and is atomic, so threads created concurrently still get distinct numbers.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String namePrefix;

    public EaiAsyncTaskThreadFactory(DWEAIProperties properties) {
        this(properties, null);
    }

    public EaiAsyncTaskThreadFactory(DWEAIProperties properties, String poolName) {
        // For example, prefix eai- with pool io gives eai-io-1, eai-io-2; with a null pool name
        // the result is eai-1.
        this.namePrefix = properties.getFasyncTaskExecutorServiceThreadNamePrefix() + (poolName == null ? "" : poolName + "-");
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
    }
}
