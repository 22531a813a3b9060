/*
 * Head of the result handler chain, which may be built once; a second construction throws, and
 * getInstance returns null until the first.
 */
package com.drarenor.gateway.result;

import java.util.List;

public class DWResultHandlerList extends DWResultHandler {
    private static DWResultHandlerList _singleton;

    public DWResultHandlerList() {
        if (_singleton != null) {
            throw new IllegalArgumentException("The shingleton instance is exist, you can't initiate this class twice!");
        }

        _singleton = this;
    }

    public static DWResultHandlerList getInstance() {
        return _singleton;
    }

    /**
     * Links this head to the first handler and each handler to the following one in list order; an
     * empty list leaves the chain as it was.
     */
    public void setHandlers(List<DWResultHandler> handlers) {
        DWResultHandler previousHandler = this;

        for (DWResultHandler handler : handlers) {
            previousHandler.setNext(handler);

            previousHandler = handler;
        }
    }
}
