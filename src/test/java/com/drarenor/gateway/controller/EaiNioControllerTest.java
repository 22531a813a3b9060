/*
 * Runs the same EAI endpoints in nio mode, through a gateway started without arguments. Because
 * start runs once per JVM, nio mode holds only when a no-argument start comes first. The class
 * also provides the two helpers the other EAI tests import: assertSrv checks the srvcode and
 * version headers, and parameter extracts std_data.parameter from a reply.
 */
package com.drarenor.gateway.controller;

import static com.drarenor.gateway.GatewayTestSupport.eai;
import static com.drarenor.gateway.GatewayTestSupport.eaiBody;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.gateway.GatewayTestSupport;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /eai, /eai/callback and /eai/syncProd in nio mode (EaiNioController, ServiceInvoker.eai).
 */
class EaiNioControllerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayTestSupport.start();
    }

    @Test
    void eaiCallAnswersItsEaiJsonWithSrvcode000() throws Exception {
        HttpResponse<String> response = eai("dwsys.eai.sum", "r1", Map.of(), eaiBody("{\"numbers\":[1,2,3]}"));
        assertSrv("000", response);
        assertEquals(6, parameter(response).getInt("sum"));
    }

    @Test
    void failingCallAnswersSrvcode100AndUnknownName400() throws Exception {
        HttpResponse<String> failed = eai("dwsys.eai.fail", "r2", Map.of(), eaiBody("{\"reason\":\"boom\"}"));
        assertSrv("100", failed);
        // In nio mode the message is the bare reason, without the exception-class prefix that the
        // bio test expects.
        assertEquals("eai demo failed: boom", new JSONObject(failed.body()).getString("message"));
        GatewayNioControllerTest.assertError(eai("dwsys.eai.nope", "r3", Map.of(), "{}"), 400, "DWEaiMethodNotFoundException");
    }

    @Test
    void callbackCallsTheMethodOfItsCallbackId() throws Exception {
        HttpResponse<String> response = post("/eai/callback", Map.of("digi-callback-callback", "dwsys.eai.callback",
                "digi-callback-parent-reqid", "r1"), "{\"std_data\":{\"execution\":{\"code\":\"0\"}}}");
        assertSrv("000", response);
        assertEquals("r1", parameter(response).getString("parentReqid"));
    }

    @Test
    void syncProdAnswersHostAndServiceRegistration() throws Exception {
        JSONObject prod = new JSONObject(post("/eai/syncProd", Map.of("digi-service", "{\"name\":\"getProdRegInfo\"}"), "{}").body());
        // Splitting BASE_URL on ':' gives scheme, host and port, so index 2 is the port. The
        // expected restful address is that port followed by /eai.
        assertEquals("http://127.0.0.1:" + GatewayTestSupport.BASE_URL.split(":")[2] + "/eai", prod.getJSONObject("host").getString("restful"));
        JSONObject srv = new JSONObject(post("/eai/syncProd", Map.of("digi-service", "{\"name\":\"getSrvRegInfo\"}"), "{}").body());
        assertEquals("DWApiGateway", srv.getJSONObject("host").getString("prod"));
        assertEquals(true, srv.getJSONObject("service").getJSONArray("srvname").toList().contains("dwsys.eai.sum"));
    }

    static void assertSrv(String srvcode, HttpResponse<String> response) {
        // The reply body is the failure message, so a wrong srvcode shows what the gateway
        // actually answered.
        assertEquals(srvcode, response.headers().firstValue("digi-srvcode").orElse(null), response.body());
        // Every EAI reply is expected to carry version 1.0.
        assertEquals("1.0", response.headers().firstValue("digi-srvver").orElse(null));
    }

    static JSONObject parameter(HttpResponse<String> response) {
        return new JSONObject(response.body()).getJSONObject("std_data").getJSONObject("parameter");
    }
}
