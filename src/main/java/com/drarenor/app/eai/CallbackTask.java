/*
 * Receives the response headers and message body after an asynchronous callback completes.
 */
package com.drarenor.app.eai;

import java.util.Map;

/**
 * 异步回调完成后执行的任务，收到回调的响应(header 与报文)
 */
@FunctionalInterface
public interface CallbackTask {

    void execute(Map<String, String> headers, String messageBody);
}
