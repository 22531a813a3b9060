package com.drarenor.gateway.controller;

import static com.drarenor.gateway.GatewayTestSupport.eai;
import static com.drarenor.gateway.GatewayTestSupport.eaiBody;
import static com.drarenor.gateway.GatewayTestSupport.login;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static com.drarenor.gateway.controller.EaiNioControllerTest.assertSrv;
import static com.drarenor.gateway.controller.EaiNioControllerTest.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.gateway.GatewayTestSupport;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /eai, /eai/callback and /eai/syncProd in bio mode (EaiController).
 */
class EaiControllerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayTestSupport.start("--spring.profiles.active=lite,bio,tomcat");
    }

    @Test
    void eaiCallAnswersItsEaiJsonWithSrvcode000() throws Exception {
        HttpResponse<String> response = eai("dwsys.eai.sum", "r1", Map.of(), eaiBody("{\"numbers\":[1,2,3]}"));
        assertSrv("000", response);
        assertEquals(6, parameter(response).getInt("sum"));
    }

    @Test
    void mapAnswerIsWrappedUnlessItHasStdDataAndTheServiceWantsTheDigiToken() throws Exception {
        Map<String, String> token = Map.of("digi-token", login());
        assertEquals("{\"std_data\":{\"execution\":{\"code\":\"0\",\"sql_code\":\"\",\"description\":\"\"},\"parameter\":{\"a\":1}}}",
                eai("dwsys.eai.echo", "r2", token, "{\"a\":1}").body());
        assertEquals(eaiBody("{\"a\":1}"), eai("dwsys.eai.echo", "r3", token, eaiBody("{\"a\":1}")).body());
        GatewayNioControllerTest.assertError(eai("dwsys.eai.echo", "r4", Map.of(), "{}"), 400, "DWMethodNotAllowAnonymousException");
    }

    @Test
    void errorsAnswerTheErrorResultWithSrvcode100() throws Exception {
        HttpResponse<String> coded = eai("dwsys.eai.fail", "r5", Map.of(), eaiBody("{\"reason\":\"boom\",\"code\":\"E7\"}"));
        assertSrv("100", coded);
        JSONObject execution = new JSONObject(coded.body()).getJSONObject("std_data").getJSONObject("execution");
        assertEquals("E7|boom", execution.getString("code") + "|" + execution.getString("description"));
        JSONObject other = new JSONObject(eai("dwsys.eai.fail", "r6", Map.of(), eaiBody("{\"reason\":\"boom\"}")).body());
        assertEquals("-1", other.getJSONObject("std_data").getJSONObject("execution").getString("code"));
        assertEquals("DWBusinessException: eai demo failed: boom", other.getString("message"));
        assertEquals(true, other.getString("stacktrace").startsWith("com.drarenor.app.container.exceptions.DWBusinessException"));
        GatewayNioControllerTest.assertError(eai("dwsys.eai.nope", "r7", Map.of(), "{}"), 400, "DWEaiMethodNotFoundException");
    }

    @Test
    void callbackCallsTheMethodOfItsCallbackId() throws Exception {
        HttpResponse<String> response = post("/eai/callback", Map.of("digi-callback-callback", "dwsys.eai.callback",
                "digi-callback-parent-reqid", "r1"), "{\"std_data\":{\"execution\":{\"code\":\"0\"}}}");
        assertSrv("000", response);
        assertEquals("r1|0", parameter(response).getString("parentReqid") + "|" + parameter(response).getString("code"));
    }

    @Test
    void syncProdAnswersRegistrationAndCallsTheSyncProdService() throws Exception {
        JSONObject srv = new JSONObject(syncProd("getSrvRegInfo", "{}").body());
        assertEquals(true, srv.getJSONObject("service").getJSONArray("srvname").toList().contains("dwsys.eai.sum"));
        HttpResponse<String> test = syncProd("doSrvTest", "{\"srvname\":[\"dwsys.eai.sum\",\"x\"]}");
        assertEquals("100", test.headers().firstValue("digi-srvcode").orElse(null));
        assertEquals(true, new JSONObject(test.body()).similar(new JSONObject("{\"missing\":[\"x\"],\"hosted\":[\"dwsys.eai.sum\"]}")));
        assertEquals("000", syncProd("doSrvProcess", "{\"srvname\":[\"dwsys.eai.sum\"]}").headers().firstValue("digi-srvcode").orElse(null));
    }

    static HttpResponse<String> syncProd(String name, String body) throws Exception {
        return post("/eai/syncProd", Map.of("digi-service", "{\"name\":\"" + name + "\"}"), body);
    }
}
