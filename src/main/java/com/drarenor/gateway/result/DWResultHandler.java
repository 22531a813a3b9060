/*
 * Base of a chain of result handlers: process hands the result to the next handler, or returns it
 * unchanged when none is set.
 */
package com.drarenor.gateway.result;

public abstract class DWResultHandler {
    private DWResultHandler _next;

    public final void setNext(DWResultHandler nextHandler) {
        _next = nextHandler;
    }

    public Object process(Object result) throws Exception {

        // 沒有下一個handler時直接回傳結果
        if (_next == null) return result;

        return _next.process(result);

    }
}
