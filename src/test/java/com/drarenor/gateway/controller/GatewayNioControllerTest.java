/*
 * Starts the gateway once, with an HTTP token secret of test-secret, and checks over HTTP how
 * calls under /restful/service and /restful/standard reach the demo service methods. It covers
 * anonymous and token calls, query, XML and multipart parameters, headers and status set by the
 * service, and error answers. Every test runs against that one started instance. assertError reads
 * the error type from the response.type field of the JSON body and checks only its ending, so a
 * fully qualified exception name matches a simple one.
 */
package com.drarenor.gateway.controller;

import static com.drarenor.gateway.GatewayTestSupport.DEMO;
import static com.drarenor.gateway.GatewayTestSupport.get;
import static com.drarenor.gateway.GatewayTestSupport.login;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.drarenor.gateway.GatewayTestSupport;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /restful/service in nio mode (the default of dw-server.properties).
 */
class GatewayNioControllerTest {

    @BeforeAll
    static void start() throws Exception {
        // This secret must equal the HMAC256 key that signs the expired token in
        // errorsAnswerWithTheirStatusAndCause; otherwise that call would fail the signature check
        // before the expiry check.
        GatewayTestSupport.start("--serverHttpTokenSecret=test-secret");
    }

    @Test
    void anonymousCall() throws Exception {
        // Expects the String result as a quoted JSON string, quotes included.
        assertEquals("\"hello ann\"", post(DEMO + "hello", Map.of(), "{\"name\":\"ann\"}").body());
    }

    @Test
    void loginThenCallWithTheTokenShowsItsProfile() throws Exception {
        HttpResponse<String> response = post(DEMO + "whoami", Map.of("token", login()), "{}");
        assertEquals(200, response.statusCode());
        assertEquals("{\"tenantId\":\"t1\",\"userId\":\"u1\"}", response.body());
    }

    @Test
    void requestFormsGiveTheirParameters() throws Exception {
        // Expects query parameters matched to arguments by name, with times arriving as the number
        // 3 and not the text "3"; the key order is the serializer's, not the query's.
        assertEquals("{\"times\":3,\"name\":\"bob\"}", get("/restful/service/DWSys/demo?name=bob&times=3").body());
        // A raw XML body sent as application/xml is expected back unchanged as one string
        // argument.
        assertEquals("\"<a>x</a>\"", GatewayTestSupport.send(HttpRequest.newBuilder(URI.create(GatewayTestSupport.BASE_URL
                + "/restful/service/DWSys/demo/xml")).POST(HttpRequest.BodyPublishers.ofString("<a>x</a>")), Map.of("Content-Type", "application/xml")).body());
        // Multipart body with boundary B: a plain field note=n1, then a file part f.txt. Each part
        // ends with CRLF, and --B-- closes the body.
        String multipart = "--B\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nn1\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\n\r\nfile body\r\n--B--\r\n";
        HttpResponse<String> upload = GatewayTestSupport.send(HttpRequest.newBuilder(URI.create(GatewayTestSupport.BASE_URL + DEMO + "upload"))
                .POST(HttpRequest.BodyPublishers.ofString(multipart)), Map.of("Content-Type", "multipart/form-data; boundary=B"));
        JSONObject uploaded = new JSONObject(upload.body());
        // Joining the three fields with | checks them in one assertion, so a failure shows all
        // three values at once.
        assertEquals("f.txt|file body|n1", uploaded.get("fileName") + "|" + uploaded.get("content") + "|" + uploaded.get("note"));
    }

    @Test
    void serviceSetsHeadersStatusStandardResultAndContentType() throws Exception {
        // With status 201 and standard true, the service sets its own status code and the result
        // is expected wrapped under the response key.
        HttpResponse<String> echo = post("/restful/service/DWSys/demo/echo", Map.of(), "{\"text\":\"hi\",\"status\":201,\"standard\":true}");
        assertEquals(201, echo.statusCode());
        assertEquals("hi", echo.headers().firstValue("X-Echo").orElse(null));
        assertEquals("hi", new JSONObject(echo.body()).getJSONObject("response").getString("text"));
        HttpResponse<String> page = get("/restful/service/DWSys/demo/page?title=T1");
        assertEquals("<html><body><h1>T1</h1></body></html>", page.body());
        // Uses startsWith because the service sets text/html with a charset suffix.
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
    }

    @Test
    void restfulStandardCallsAndUnknownResource() throws Exception {
        // /restful/standard reaches the same demo methods. With standard false, the echo result
        // comes back unwrapped, unlike in the previous test.
        assertEquals("{\"times\":3,\"name\":\"bob\"}", get("/restful/standard/DWSys/demo?name=bob&times=3").body());
        assertEquals("{\"text\":\"hi\"}", post("/restful/standard/DWSys/demo/echo", Map.of(), "{\"text\":\"hi\",\"status\":200,\"standard\":false}").body());
        assertError(get("/restful/standard/DWSys/nothing?x=1"), 400, "DWHeaderNotFoundException");
    }

    @Test
    void errorsAnswerWithTheirStatusAndCause() throws Exception {
        // Error cases in order: unknown service, unknown method, token required but absent,
        // tampered signature, expired token.
        assertError(post("/restful/service/DWSys/INoService/x", Map.of(), "{}"), 400, "DWHeaderNotFoundException");
        assertError(post(DEMO + "nope", Map.of(), "{}"), 400, "DWMethodNotFoundException");
        assertError(post(DEMO + "whoami", Map.of(), "{}"), 400, "DWMethodNotAllowAnonymousException");
        // Appending x alters the signature segment, so a 401 signature error is expected rather
        // than an expiry error.
        assertError(post(DEMO + "whoami", Map.of("token", login() + "x"), "{}"), 401, "DWTokenSignatureException");
        // Signed with the same secret as the gateway but expired one second ago, so only the
        // expiry check can fail; the subject carries an empty profile.
        String expired = JWT.create().withSubject("{\"profile\":{}}").withExpiresAt(new Date(System.currentTimeMillis() - 1000))
                .sign(Algorithm.HMAC256("test-secret"));
        assertError(post(DEMO + "whoami", Map.of("token", expired), "{}"), 401, "DWTokenExpiredException");
        // A business exception is expected as a 500 whose text sits in the top-level message
        // field, not under response like the errors above.
        HttpResponse<String> failed = post(DEMO + "fail", Map.of("token", login()), "{\"reason\":\"boom\"}");
        assertEquals(500, failed.statusCode());
        assertEquals("demo failed: boom", new JSONObject(failed.body()).getString("message"));
    }

    static void assertError(HttpResponse<String> response, int status, String type) {
        assertEquals(status, response.statusCode());
        // The body is passed as the assertion message, so a failure shows the whole answer.
        assertTrue(new JSONObject(response.body()).getJSONObject("response").getString("type").endsWith(type), response.body());
    }
}
