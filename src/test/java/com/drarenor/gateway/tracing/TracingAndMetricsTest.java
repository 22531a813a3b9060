/*
 * Starts one local HTTP server that answers {} on every path and queues the body of each request
 * to /api/v2/spans, ungzipping it first when Content-Encoding is gzip. It then starts the gateway
 * with the lite, bio and tomcat profiles, tracing on, and both the span endpoint and the
 * mobile-init URL on that server. One test triggers an outgoing mobile-init call and waits for its
 * client span. The other checks that the metrics endpoint has an http.server.requests entry tagged
 * with the full service URI.
 */
package com.drarenor.gateway.tracing;

import static com.drarenor.gateway.GatewayTestSupport.DEMO;
import static com.drarenor.gateway.GatewayTestSupport.get;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.gateway.GatewayTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Spans of outgoing calls (a local server plays both the mobile platform and zipkin) and the uri tag
 * of http.server.requests (bio: GatewayController puts the request URI into DWServiceContext).
 */
class TracingAndMetricsTest {

    /**
     * A blocking queue lets the test thread wait for a span posted from the server's handler
     * thread.
     */
    static final BlockingQueue<String> spans = new LinkedBlockingQueue<>();

    static String url;

    @BeforeAll
    static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            // Span reports may arrive gzip-compressed, so the body is unwrapped before it is read
            // as text.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            if (exchange.getRequestURI().getPath().equals("/api/v2/spans")) {
                spans.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        GatewayTestSupport.start("--spring.profiles.active=lite,bio,tomcat", "--tracingEnabled=true",
                "--tracingZipkinUrl=" + url + "/api/v2/spans", "--mobileUrl=" + url, "--mobileApiInit=/mobile/init");
    }

    @Test
    void anOutgoingCallGivesAClientSpanWithItsUrl() throws Exception {
        post("/api/app/initialize", Map.of(), "{\"tenantSid\":5,\"authorizations\":[{\"code\":\"dwapigateway\"}]}");
        // Waits up to 10 seconds and checks only the first span report, so that report must hold
        // the mobile-init client span.
        String span = spans.poll(10, TimeUnit.SECONDS);
        // The status code appears in the span as the string "200".
        assertTrue(span.contains("\"kind\":\"CLIENT\"") && span.contains("\"url\":\"" + url + "/mobile/init\"")
                && span.contains("\"statusCode\":\"200\""), span);
    }

    @Test
    void httpServerRequestsCarriesTheServiceUriTag() throws Exception {
        post(DEMO + "hello", Map.of(), "{\"name\":\"x\"}");
        // The actuator metrics endpoint answers 404 when no measurement matches the tag, so a 200
        // means the uri tag holds this exact service path.
        assertEquals(200, get("/actuator/metrics/http.server.requests?tag=uri:/restful/service/DWSys/IDemoService/hello").statusCode());
    }
}
