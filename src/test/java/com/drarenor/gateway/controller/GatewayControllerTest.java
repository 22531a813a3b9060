/*
 * Calls /restful/service and /restful/standard over HTTP with the bio profile and a CORS allow
 * list. It checks anonymous and token calls, the standard routes, error replies, and which Origin
 * values receive an Access-Control-Allow-Origin header.
 */
package com.drarenor.gateway.controller;

import static com.drarenor.gateway.GatewayTestSupport.DEMO;
import static com.drarenor.gateway.GatewayTestSupport.login;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.gateway.GatewayTestSupport;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /restful/service in bio mode.
 */
class GatewayControllerTest {

    @BeforeAll
    static void start() throws Exception {
        // The allow list mixes a bare host, an https wildcard subdomain and a full origin. It
        // takes effect only if this class starts the gateway first.
        GatewayTestSupport.start("--spring.profiles.active=lite,bio,tomcat", "--crossAccessControlAllowOrigin=example.com,https://*.good.org,http://later.net");
    }

    @Test
    void anonymousCallLoginAndCallWithTheToken() throws Exception {
        // A String result comes back as a JSON string, quotes included.
        assertEquals("\"hello ann\"", post(DEMO + "hello", Map.of(), "{\"name\":\"ann\"}").body());
        HttpResponse<String> response = post(DEMO + "whoami", Map.of("token", login()), "{}");
        assertEquals("{\"tenantId\":\"t1\",\"userId\":\"u1\"}", response.body());
    }

    @Test
    void restfulStandardCalls() throws Exception {
        assertEquals("{\"times\":3,\"name\":\"bob\"}", GatewayTestSupport.get("/restful/standard/DWSys/demo?name=bob&times=3").body());
        assertEquals("{\"text\":\"hi\"}", post("/restful/standard/DWSys/demo/echo", Map.of(), "{\"text\":\"hi\",\"status\":200,\"standard\":false}").body());
    }

    @Test
    void serviceExceptionReachesTheClientWithItsMessage() throws Exception {
        HttpResponse<String> failed = post(DEMO + "fail", Map.of("token", login()), "{\"reason\":\"boom\"}");
        // A service exception becomes HTTP 500 with its message in the JSON body.
        assertEquals(500, failed.statusCode());
        assertEquals("demo failed: boom", new JSONObject(failed.body()).getString("message"));
    }

    @Test
    void corsAllowsOnlyTheConfiguredOrigins() throws Exception {
        StringBuilder answers = new StringBuilder();
        // The bare host allows its http origin but not a subdomain, the literal null is refused,
        // the wildcard allows only its https form, and the full origin is echoed. Refused origins
        // still get 200, only without the header.
        for (String origin : List.of("http://example.com", "http://evil.example.com", "null", "https://a.good.org", "http://a.good.org", "http://later.net")) {
            HttpResponse<String> response = GatewayTestSupport.send(HttpRequest.newBuilder(URI.create(GatewayTestSupport.BASE_URL
                    + "/restful/service/DWSys/demo?name=a")).GET(), Map.of("Origin", origin));
            answers.append(response.statusCode()).append(' ').append(response.headers().firstValue("Access-Control-Allow-Origin").orElse("-")).append('|');
        }
        assertEquals("200 http://example.com|200 -|200 -|200 https://a.good.org|200 -|200 http://later.net|", answers.toString());
    }
}
