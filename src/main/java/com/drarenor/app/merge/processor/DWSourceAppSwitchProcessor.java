/*
 * Runs an action with the current thread's app id switched to the supplied value, then puts the
 * previous value back.
 */
package com.drarenor.app.merge.processor;

import com.drarenor.app.merge.DWSourceAppAwareUtils;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * 在指定的 app id 下执行动作，结束后恢复原来的 app id
 */
public class DWSourceAppSwitchProcessor {

    public Object process(Supplier<String> appIdSupplier, Callable<Object> action) throws Exception {
        String previous = DWSourceAppAwareUtils.switchCurrentAppId(appIdSupplier.get());
        try {
            return action.call();
        } finally {
            // The finally block restores the app id even when the action throws. A previous value
            // of null clears the switch, so getCurrentAppId falls back to the appId setting.
            DWSourceAppAwareUtils.switchCurrentAppId(previous);
        }
    }
}
