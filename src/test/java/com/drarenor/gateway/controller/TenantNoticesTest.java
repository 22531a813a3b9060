/*
 * Runs a local HTTP server on a free loopback port that records each request body by path and
 * answers {"initialized":true}, then starts the gateway with both the mobile-init and kanban-sync
 * URLs on that server. Each test posts a tenant notice under /api/app. notice expects a 200 and
 * returns the first element of the data array; assertRefused expects a 500 and compares the
 * top-level message. received keeps only the last body per path and is shared by all tests.
 */
package com.drarenor.gateway.controller;

import static com.drarenor.gateway.GatewayTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.gateway.GatewayTestSupport;
import com.drarenor.gateway.event.DWInitEventParameters;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tenant notices of the cloud platform, with a local HTTP server playing the mobile platform.
 */
class TenantNoticesTest {

    /**
     * A concurrent map, because the server's handler thread writes while the test thread reads.
     */
    static final Map<String, String> received = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress once the server
        // has started.
        HttpServer mobile = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mobile.createContext("/", exchange -> {
            received.put(exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"initialized\":true}".getBytes(StandardCharsets.UTF_8);
            // The exact length must be sent before the body is written; close then ends the
            // exchange.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        mobile.start();
        String url = "http://127.0.0.1:" + mobile.getAddress().getPort();
        // Both base URLs point at the same server, so the two init calls are told apart only by
        // their paths, /mobile/init and /kanban/sync.
        GatewayTestSupport.start("--mobileUrl=" + url, "--mobileApiInit=/mobile/init", "--frUrl=" + url, "--frUrlKanbanUserInfoSyncInit=/kanban/sync");
    }

    static JSONObject notice(String path, String body) throws Exception {
        HttpResponse<String> response = post("/api/app" + path, Map.of(), body);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONArray("data").getJSONObject(0);
    }

    @Test
    void initializeCallsTheMobilePlatformWithTenantAndGoods() throws Exception {
        // The authorization with code dwapigateway and enabled module m1 is expected to reach the
        // mobile platform as goodsCode and moduleIds.
        JSONObject result = notice("/initialize", "{\"tenantSid\":5,\"tenantId\":\"t5\",\"userId\":\"u5\",\"authorizations\":"
                + "[{\"code\":\"dwapigateway\",\"sellingStrategy\":{\"enabledModules\":[{\"id\":\"m1\"}]}}]}");
        assertEquals(true, result.getJSONObject("data").getBoolean("initialized"));
        JSONObject sent = new JSONObject(received.get("/mobile/init"));
        assertEquals("t5|5|dwapigateway|[\"m1\"]", sent.get("tenantId") + "|" + sent.get("tenantSid") + "|" + sent.get("goodsCode") + "|" + sent.get("moduleIds"));
        // The kanban sync call is expected to arrive with an empty body.
        assertEquals("", received.get("/kanban/sync"));
        // A tenantSid beyond the int range must come back as a string with every digit intact.
        assertEquals("447129007980698", new DWInitEventParameters("{\"tenantSid\":447129007980698}").getTenantSidString());
    }

    @Test
    void scheduleStopThenStartChangesTheStandInsSchedules() throws Exception {
        // An expired notice for tenant 31 is expected to stop that tenant's schedules.
        JSONObject stopped = notice("/tenant/expired/notices", "{\"params\":{\"appId\":\"dwapigateway\",\"tenantSid\":31}}");
        assertEquals("[31]", stopped.getJSONObject("data").get("stopped").toString());
        // tenantSid lists 31 and 32, but only 31 has an entry in tenants, and only 31 is expected
        // among the started tenants.
        JSONObject started = notice("/tenant/renew/notices", "{\"params\":{\"appId\":\"dwapigateway\",\"tenantSid\":[31,32],"
                + "\"tenants\":[{\"tenantSid\":31,\"tenantId\":\"t31\"}]}}");
        assertEquals("[31]", started.getJSONObject("data").get("started").toString());
    }

    @Test
    void datasourceUpdateIsKeptPerTenant() throws Exception {
        // dataSource is expected to hold the params without appId and tenantId, here
        // {"url":"jdbc:x"}.
        JSONObject result = notice("/tenant/datasource/notices", "{\"params\":{\"appId\":\"dwapigateway\",\"tenantId\":\"t5\",\"url\":\"jdbc:x\"}}");
        assertEquals("{\"url\":\"jdbc:x\"}", result.getJSONObject("data").get("dataSource").toString());
    }

    @Test
    void userJoinedAndEmployeeDisabledReachTheirListeners() throws Exception {
        // Each message lists everyone joined or disabled so far, so another notice of the same
        // kind in this class would change the expected text.
        assertEquals("user u5 joined tenant t5, joined so far: [u5@t5]",
                notice("/tenant/user/joined/notices", "{\"userId\":\"u5\",\"tenantId\":\"t5\"}").getString("message"));
        assertEquals("employee e5 of tenant t5 disabled, disabled so far: [e5@t5]",
                notice("/tenant/employee/disabled/notices", "{\"empId\":\"e5\",\"tenantId\":\"t5\"}").getString("message"));
    }

    @Test
    void refusedNoticesAnswerAnErrorWithTheMessage() throws Exception {
        // Expired and datasource notices without appId, and a renew notice whose appId differs
        // from dwapigateway, are each refused with their own message.
        assertRefused("/tenant/expired/notices", "{\"params\":{\"tenantSid\":1}}", "request body no appId");
        assertRefused("/tenant/renew/notices", "{\"params\":{\"appId\":\"other\"}}", "request body appId(other) not equal to dwapigateway");
        assertRefused("/tenant/datasource/notices", "{\"params\":{\"tenantId\":\"t5\"}}", "request body no appId");
        // An empty authorizations array leaves no goodsCode, and the message echoes the whole
        // request body.
        assertRefused("/initialize", "{\"tenantSid\":5,\"authorizations\":[]}", "Parameter 'goodsCode' is required, request body:{\"tenantSid\":5,\"authorizations\":[]}");
        assertRefused("/initialize", "{\"tenantSid\":5,\"authorizations\":[{\"code\":\"otherapp\"}]}", "No initialization events matching this appId 'otherapp'");
        // A tenantSid that is not a number is refused with its actual value in the message.
        assertRefused("/initialize", "{\"tenantSid\":\"abc\"}", "please check tenantSid(actual value=abc) parameter");
        // A disabled notice without empId is expected to fail inside its listener, which gives
        // only a generic message.
        assertRefused("/tenant/employee/disabled/notices", "{\"tenantId\":\"t5\"}", "event has error occured, please check logs for details.");
    }

    static void assertRefused(String path, String body, String message) throws Exception {
        HttpResponse<String> response = post("/api/app" + path, Map.of(), body);
        assertEquals(500, response.statusCode());
        assertEquals(message, new JSONObject(response.body()).getString("message"));
    }
}
