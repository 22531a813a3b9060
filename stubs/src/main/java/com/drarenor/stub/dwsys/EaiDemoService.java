/*
 * Stand-in module DWSys (stubs/): EAI services that an application module offers the ESP (sync, failing, callback,
 * fasync and chain services), each answered from the message body; registered as DWSys/IEaiDemoService, their
 * EAI ids mapped in DWEAIHeaderRepository (dw-server-spring.xml).
 */
package com.drarenor.stub.dwsys;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.eai.exception.DWEaiException;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWEAIChainEndResult;
import com.drarenor.app.service.DWEAIChainProgressResult;
import com.drarenor.app.service.DWEAIChainResult;
import com.drarenor.app.service.DWEAIChainTotalResult;
import com.drarenor.app.service.DWEAIFasyncResult;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.app.service.DWEAIResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class EaiDemoService {

    private static Log log = LogFactory.getLog(EaiDemoService.class);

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

    /**
     * dwsys.eai.fasync.sum：先回应已受理，再在异步线程求和并回调 ESP(numbers 不是整数时任务失败，回调 srvcode 100)；
     * CallbackTask 记下 ESP 对回调的回应
     */
    @AllowAnonymous
    public DWEAIFasyncResult fasyncSum(String messageBody) {
        return new DWEAIFasyncResult(new DWEAIResult("0", "", "accepted", new HashMap<>()),
                () -> new DWEAIFasyncTaskResult("0", "", "", Map.of("sum", sumOf(messageBody))),
                (headers, body) -> log.info("ESP answered the callback of dwsys.eai.fasync.sum: " + body));
    }

    /**
     * 同步链路的起点 dwsys.eai.chain：链路参数为报文 numbers 的和，请求等到链路结束后以链路的总结果回应
     */
    @AllowAnonymous
    public DWEAIChainResult chain(String messageBody) {
        return new DWEAIChainResult(Map.of("sum", sumOf(messageBody)));
    }

    /**
     * 链路中的回调 dwsys.eai.chain.step：起点的和加上本次报文的 numbers，作为下一步的链路参数
     */
    @AllowAnonymous
    public DWEAIChainProgressResult chainStep(Map<String, Object> headers, String messageBody) {
        long sum = chainSum(headers, "dwsys.eai.chain") + sumOf(messageBody);
        return new DWEAIChainProgressResult(Map.of("sum", sum), result(sum));
    }

    /**
     * 结束链路的回调 dwsys.eai.chain.end：上一步的和加上本次报文的 numbers 为链路的总结果，另带链路历史的步数
     */
    @AllowAnonymous
    public DWEAIChainEndResult chainEnd(Map<String, Object> headers, String messageBody) {
        long sum = chainSum(headers, "dwsys.eai.chain.step") + sumOf(messageBody);
        long steps = headers.keySet().stream().filter(key -> key.endsWith("-history")).count();
        return new DWEAIChainEndResult(result(sum), new DWEAIChainTotalResult("0", "", "", Map.of("sum", sum, "steps", steps)));
    }

    /** 链路参数(field-parameter header)中的和 */
    static long chainSum(Map<String, Object> headers, String field) {
        return new JSONObject((String) headers.get(field + "-parameter")).getLong("sum");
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
