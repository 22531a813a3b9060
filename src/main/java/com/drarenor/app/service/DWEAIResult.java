/*
 * Builds the std_data envelope once, in the constructor, and carries an optional srvcode that is
 * kept out of the JSON.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.DigiSrvcode;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * EAI 服务的结果，序列化为 ESP 读取的格式：
 * {"std_data":{"execution":{"code":..,"sql_code":..,"description":..},"parameter":{...}}}
 */
public class DWEAIResult {

    /**
     * LinkedHashMap keeps execution ahead of parameter in the output.
     */
    @SerializedName("std_data")
    private Map<String, Object> stdData = new LinkedHashMap<>();

    /** 本结果指定的 digi-srvcode，不序列化 */
    private transient DigiSrvcode digiSrvcode;

    public DWEAIResult(String code, String sqlCode, String description, Map<String, Object> parameter) {
        Map<String, Object> execution = new LinkedHashMap<>();
        execution.put("code", code);
        execution.put("sql_code", sqlCode);
        execution.put("description", description);
        stdData.put("execution", execution);
        // A null parameter becomes an empty map, so the JSON shows {} instead of null under the
        // shared Gson. For example, new DWEAIResult("0", "0", "ok", null) gives
        // {"std_data":{"execution":{"code":"0","sql_code":"0","description":"ok"},"parameter":{}}}.
        stdData.put("parameter", parameter != null ? parameter : new HashMap<>());
    }

    public void setDigiSrvcode(DigiSrvcode digiSrvcode) {
        this.digiSrvcode = digiSrvcode;
    }

    /**
     * 本结果指定的 digi-srvcode，未指定时为 defaultSrvcode
     */
    public DigiSrvcode getDigiSrvcodeOrDefault(DigiSrvcode defaultSrvcode) {
        return digiSrvcode != null ? digiSrvcode : defaultSrvcode;
    }
}
