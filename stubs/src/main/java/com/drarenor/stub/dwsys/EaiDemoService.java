/*
 * Stand-in module DWSys (stubs/): EAI services that an application module offers the ESP, each answered from
 * the message body; registered as DWSys/IEaiDemoService, their EAI ids mapped in DWEAIHeaderRepository
 * (dw-server-spring.xml).
 */
package com.drarenor.stub.dwsys;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.eai.exception.DWEaiException;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWEAIResult;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EaiDemoService {

    /**
     * dwsys.eai.sum：报文 std_data.parameter.numbers 的和
     */
    @AllowAnonymous
    public DWEAIResult sum(String messageBody) {
        return result(sumOf(messageBody));
    }

    /**
     * dwsys.eai.echo(需 digi-token)：报文原样以 Map 回传，没有 std_data 时由网关包成 EAI 格式
     */
    public Map<String, Object> echo(String messageBody) {
        return new JSONObject(messageBody).toMap();
    }

    /**
     * dwsys.eai.fail：报文带 code 时抛出该 code 的 DWEaiException，否则抛出 DWBusinessException
     */
    @AllowAnonymous
    public DWEAIResult fail(String messageBody) throws DWBusinessException {
        JSONObject parameter = parameter(messageBody);
        String reason = parameter.optString("reason");
        if (parameter.has("code")) {
            throw new DWEaiException(parameter.getString("code"), "", reason, parameter.toMap());
        }
        throw new DWBusinessException("eai demo failed: " + reason);
    }

    /**
     * 回调 dwsys.eai.callback：回传收到的是哪个请求的回调及其执行结果的 code
     */
    @AllowAnonymous
    public DWEAIResult onCallback(Map<String, Object> headers, String messageBody) {
        JSONObject execution = new JSONObject(messageBody).getJSONObject("std_data").getJSONObject("execution");
        return new DWEAIResult("0", "", "", Map.of("parentReqid", headers.get("digi-callback-parent-reqid"),
                "code", execution.getString("code")));
    }

    static JSONObject parameter(String messageBody) {
        return new JSONObject(messageBody).getJSONObject("std_data").getJSONObject("parameter");
    }

    static long sumOf(String messageBody) {
        JSONArray numbers = parameter(messageBody).getJSONArray("numbers");
        long sum = 0;
        for (int i = 0; i < numbers.length(); i++) {
            sum += numbers.getLong(i);
        }
        return sum;
    }

    static DWEAIResult result(long sum) {
        return new DWEAIResult("0", "", "", Map.of("sum", sum));
    }
}
