/*
 * Serializes DWEAIResult values directly with a plain Gson, skipping the standard wrapper and
 * header handling, and passes any other result down the chain.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.service.DWEAIResult;
import com.google.gson.Gson;

public class DWEAIResultHandler extends DWResultHandler {
    private Gson _gson = new Gson();

    @Override
    public Object process(Object result) throws Exception {
        if(result instanceof DWEAIResult){
            return _gson.toJson(result);
        }

        return super.process(result);
    }
}
