/*
 * Covers the bio-mode EAI endpoints: plain calls, wrapping of map answers, error replies,
 * callbacks, the syncProd services and fasync calls. A local HttpServer, bound to the port of the
 * configured EAI server URL, queues each callback it receives as reqid, srvcode and body. The
 * fasync tests then poll that queue with a timeout. Calls that carry digi-callback-url are called
 * back at callbackUrl and the others at the configured server, but both reach the same handler.
 */
package com.drarenor.gateway.controller;

import static com.drarenor.gateway.GatewayTestSupport.eai;
import static com.drarenor.gateway.GatewayTestSupport.eaiBody;
import static com.drarenor.gateway.GatewayTestSupport.login;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static com.drarenor.gateway.controller.EaiNioControllerTest.assertSrv;
import static com.drarenor.gateway.controller.EaiNioControllerTest.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.gateway.GatewayTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /eai, /eai/callback and /eai/syncProd in bio mode (EaiController), and fasync calls, with a local HTTP server
 * playing the ESP that receives the callbacks.
 */
class EaiControllerTest {

    /** callbacks the ESP received: digi-reqid, digi-srvcode, body */
    static final BlockingQueue<String[]> callbacks = new LinkedBlockingQueue<>();

    /**
     * Same local server, on path /callback. The handler registered on '/' answers every path.
     */
    static String callbackUrl;

    @BeforeAll
    static void start() throws Exception {
        // the ESP server of dw-eai.properties, which gets the callbacks of calls without digi-callback-url
        HttpServer esp = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(DWEAIProperties.getProperties().getServerUrl()).getPort()), 0);
        // Records the two headers and the body, then answers 200 with no body, which is what a
        // length of -1 means.
        esp.createContext("/", exchange -> {
            callbacks.add(new String[] {exchange.getRequestHeaders().getFirst("digi-reqid"), exchange.getRequestHeaders().getFirst("digi-srvcode"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        esp.start();
        callbackUrl = "http://127.0.0.1:" + esp.getAddress().getPort() + "/callback";
        GatewayTestSupport.start("--spring.profiles.active=lite,bio,tomcat");
    }

    @Test
    void eaiCallAnswersItsEaiJsonWithSrvcode000() throws Exception {
        // dwsys.eai.sum adds the numbers, so [1,2,3] gives 6, and srvcode 000 marks success.
        HttpResponse<String> response = eai("dwsys.eai.sum", "r1", Map.of(), eaiBody("{\"numbers\":[1,2,3]}"));
        assertSrv("000", response);
        assertEquals(6, parameter(response).getInt("sum"));
    }

    @Test
    void mapAnswerIsWrappedUnlessItHasStdDataAndTheServiceWantsTheDigiToken() throws Exception {
        Map<String, String> token = Map.of("digi-token", login());
        // A body without std_data is wrapped into std_data with execution code 0 and an empty
        // sql_code and description.
        assertEquals("{\"std_data\":{\"execution\":{\"code\":\"0\",\"sql_code\":\"\",\"description\":\"\"},\"parameter\":{\"a\":1}}}",
                eai("dwsys.eai.echo", "r2", token, "{\"a\":1}").body());
        // A body that already has std_data comes back unchanged.
        assertEquals(eaiBody("{\"a\":1}"), eai("dwsys.eai.echo", "r3", token, eaiBody("{\"a\":1}")).body());
        // Without digi-token, the echo service refuses the call with 400.
        GatewayNioControllerTest.assertError(eai("dwsys.eai.echo", "r4", Map.of(), "{}"), 400, "DWMethodNotAllowAnonymousException");
    }

    @Test
    void errorsAnswerTheErrorResultWithSrvcode100() throws Exception {
        // A failure that carries its own code, E7, reports that code with srvcode 100 and the
        // reason as description.
        HttpResponse<String> coded = eai("dwsys.eai.fail", "r5", Map.of(), eaiBody("{\"reason\":\"boom\",\"code\":\"E7\"}"));
        assertSrv("100", coded);
        JSONObject execution = new JSONObject(coded.body()).getJSONObject("std_data").getJSONObject("execution");
        assertEquals("E7|boom", execution.getString("code") + "|" + execution.getString("description"));
        // Without a given code the execution code is -1, and the body also carries the message and
        // the exception's stack trace.
        JSONObject other = new JSONObject(eai("dwsys.eai.fail", "r6", Map.of(), eaiBody("{\"reason\":\"boom\"}")).body());
        assertEquals("-1", other.getJSONObject("std_data").getJSONObject("execution").getString("code"));
        assertEquals("DWBusinessException: eai demo failed: boom", other.getString("message"));
        assertEquals(true, other.getString("stacktrace").startsWith("com.drarenor.app.container.exceptions.DWBusinessException"));
        // An unknown service name gets HTTP 400 rather than srvcode 100.
        GatewayNioControllerTest.assertError(eai("dwsys.eai.nope", "r7", Map.of(), "{}"), 400, "DWEaiMethodNotFoundException");
    }

    @Test
    void callbackCallsTheMethodOfItsCallbackId() throws Exception {
        // digi-callback-callback selects the method, which sees the parent reqid and the execution
        // code from the body.
        HttpResponse<String> response = post("/eai/callback", Map.of("digi-callback-callback", "dwsys.eai.callback",
                "digi-callback-parent-reqid", "r1"), "{\"std_data\":{\"execution\":{\"code\":\"0\"}}}");
        assertSrv("000", response);
        assertEquals("r1|0", parameter(response).getString("parentReqid") + "|" + parameter(response).getString("code"));
    }

    @Test
    void syncProdAnswersRegistrationAndCallsTheSyncProdService() throws Exception {
        JSONObject srv = new JSONObject(syncProd("getSrvRegInfo", "{}").body());
        assertEquals(true, srv.getJSONObject("service").getJSONArray("srvname").toList().contains("dwsys.eai.sum"));
        // doSrvTest splits the requested names into hosted and missing, and the missing name x
        // here makes the srvcode 100.
        HttpResponse<String> test = syncProd("doSrvTest", "{\"srvname\":[\"dwsys.eai.sum\",\"x\"]}");
        assertEquals("100", test.headers().firstValue("digi-srvcode").orElse(null));
        assertEquals(true, new JSONObject(test.body()).similar(new JSONObject("{\"missing\":[\"x\"],\"hosted\":[\"dwsys.eai.sum\"]}")));
        assertEquals("000", syncProd("doSrvProcess", "{\"srvname\":[\"dwsys.eai.sum\"]}").headers().firstValue("digi-srvcode").orElse(null));
    }

    @Test
    void fasyncCallAnswersAtOnceThenCallsTheEspBackWithTheTaskResult() throws Exception {
        // With digi-callback-url the call is accepted at once. The sum arrives later at that URL
        // under the same reqid f1, with srvcode 000.
        HttpResponse<String> accepted = eai("dwsys.eai.fasync.sum", "f1", Map.of("digi-callback-url", callbackUrl), eaiBody("{\"numbers\":[1,2,3]}"));
        assertSrv("000", accepted);
        assertEquals("accepted", new JSONObject(accepted.body()).getJSONObject("std_data").getJSONObject("execution").getString("description"));
        // poll returns null after 20 s, and the next line then fails on the null array.
        String[] callback = callbacks.poll(20, TimeUnit.SECONDS);
        assertEquals("f1|000", callback[0] + "|" + callback[1]);
        assertEquals(6, new JSONObject(callback[2]).getJSONObject("std_data").getJSONObject("parameter").getInt("sum"));
    }

    @Test
    void fasyncCallWithoutCallbackUrlCallsTheEspServerBack() throws Exception {
        // Without a callback URL the result goes to the configured server: 4+5 = 9.
        assertSrv("000", eai("dwsys.eai.fasync.sum", "f3", Map.of(), eaiBody("{\"numbers\":[4,5]}")));
        String[] callback = callbacks.poll(20, TimeUnit.SECONDS);
        assertEquals("f3|000", callback[0] + "|" + callback[1]);
        assertEquals(9, new JSONObject(callback[2]).getJSONObject("std_data").getJSONObject("parameter").getInt("sum"));
    }

    @Test
    void failingTaskCallsBackWithSrvcode100() throws Exception {
        // The task fails on "x" only after the call has been accepted. The call therefore still
        // gets 000, and the failure shows in the callback as srvcode 100 with code -1.
        assertSrv("000", eai("dwsys.eai.fasync.sum", "f2", Map.of("digi-callback-url", callbackUrl), eaiBody("{\"numbers\":[1,\"x\"]}")));
        String[] callback = callbacks.poll(20, TimeUnit.SECONDS);
        assertEquals("f2|100", callback[0] + "|" + callback[1]);
        assertEquals("-1", new JSONObject(callback[2]).getJSONObject("std_data").getJSONObject("execution").getString("code"));
    }

    static HttpResponse<String> syncProd(String name, String body) throws Exception {
        // The operation name goes in the digi-service header as JSON, the same way as for /eai
        // calls.
        return post("/eai/syncProd", Map.of("digi-service", "{\"name\":\"" + name + "\"}"), body);
    }
}
