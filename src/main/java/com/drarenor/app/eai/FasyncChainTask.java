/*
 * Unit of work run on an asynchronous thread within a chain; it may throw any Exception.
 */
package com.drarenor.app.eai;

/**
 * 异步链路中在异步线程执行的任务
 */
@FunctionalInterface
public interface FasyncChainTask {

    void execute() throws Exception;
}
