/*
 * Checks the fuse on service methods in two ways: over HTTP against IFuseDemoService, and by
 * calling DWFuseExecutor directly with configs built in code. Inbound configs cap the calls per
 * window and report how many remain, answering 429 past the limit. Outbound configs count failures
 * in a window and answer 503 once the failure rate opens the circuit. The last test loads a YAML
 * string shaped like fuse.yml into FuseConfig and checks how ConfigDecider merges it with a
 * method's annotation.
 */
package com.drarenor.gateway.fuse;

import static com.drarenor.gateway.GatewayTestSupport.BASE_URL;
import static com.drarenor.gateway.GatewayTestSupport.login;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.gateway.GatewayTestSupport;
import com.drarenor.gateway.fuse.annotation.FuseInbound;
import com.drarenor.gateway.fuse.annotation.FuseOutbound;
import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.config.InboundConfigBuilder;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.config.OutboundConfigBuilder;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;
import com.drarenor.gateway.fuse.spring.ConfigDecider;
import com.drarenor.gateway.fuse.spring.pojo.FuseConfig;
import com.drarenor.stub.dwsys.FuseDemoService;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * The fuse on hosted service methods (@FuseInbound, @FuseOutbound, fuse.yml), over HTTP in nio mode and called directly.
 */
class FuseTest {

    static final String FUSE_DEMO = "/restful/service/DWSys/IFuseDemoService/";

    @BeforeAll
    static void start() throws Exception {
        GatewayTestSupport.start();
    }

    @Test
    void callsPastTheLimitOfFuseYmlAreRefusedWithTheInboundStatus() throws Exception {
        // the annotation allows 2 calls a minute, the gateway's fuse.yml raises the limit to 3
        for (String remaining : new String[] {"2", "1", "0"}) {
            // The remaining count goes 2, 1, 0 over three calls, so this test needs to make the
            // first calls to greet in this gateway.
            HttpResponse<String> response = post(FUSE_DEMO + "greet", Map.of(), "{\"name\":\"ann\"}");
            assertEquals("200 \"hi ann\" " + remaining, response.statusCode() + " " + response.body() + " "
                    + response.headers().firstValue("X-RateLimit-Remaining").orElse(null));
        }
        HttpResponse<String> refused = post(FUSE_DEMO + "greet", Map.of(), "{\"name\":\"ann\"}");
        assertEquals(429, refused.statusCode());
        // The refusal carries a positive reset value for when the window frees up.
        assertTrue(Long.parseLong(refused.headers().firstValue("X-RateLimit-Reset").orElse("0")) > 0);
    }

    @Test
    void failingCallsOpenTheCircuitAndTheNextCallIsRefusedWithTheOutboundStatus() throws Exception {
        // Opening and then closing a ServerSocket on port 0 leaves a port number with nothing
        // listening, so a fetch to it fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Map<String, String> token = Map.of("token", login());
        // The good URL points back at the gateway's own anonymous demo GET endpoint.
        String good = "{\"url\":\"" + BASE_URL + "/restful/service/DWSys/demo?name=x\"}";
        assertEquals(200, post(FUSE_DEMO + "fetch", token, good).statusCode());
        // A fetch to the closed port is expected to answer 500, and it counts as one failure in
        // the outbound window.
        assertEquals(500, post(FUSE_DEMO + "fetch", token, "{\"url\":\"http://127.0.0.1:" + closedPort + "/\"}").statusCode());
        // 1 failure in a window of 2 calls reaches the failure rate of 50
        assertEquals(503, post(FUSE_DEMO + "fetch", token, good).statusCode());
    }

    @Test
    void executorCalledDirectlyAnswersWithTheRemainingAndThrowsPastTheLimit() throws Exception {
        // Limit 1, reset after 60 seconds given in nanoseconds (60_000_000_000), and maxWaitSec 0,
        // so the second call is expected to throw instead of waiting.
        InboundConfig inbound = new InboundConfigBuilder("direct").limit(1).resetNanoSec(60_000_000_000L).maxWaitSec(0).build();
        DWFuseParameter parameter = new DWFuseParameter();
        parameter.set("name", "ann");
        DWFuseReturnResponse<String> response = DWFuseExecutor.execute(p -> "hi " + p.get("name"), parameter, inbound);
        // The first call takes the only permit, which leaves 0 remaining.
        assertEquals("hi ann 0", response.getResponse() + " " + response.getRemaining());
        DWOverLimitException refused = assertThrows(DWOverLimitException.class,
                () -> DWFuseExecutor.execute(p -> "hi " + p.get("name"), parameter, inbound));
        assertEquals("429 0", refused.getStatusCode() + " " + refused.getRemaining());
    }

    @Test
    void businessExceptionsPassThroughAndDoNotOpenTheCircuit() throws Exception {
        // A closed window of 2 calls: three failing calls would fill it if business exceptions
        // were counted.
        OutboundConfig outbound = new OutboundConfigBuilder("business").closeCalculateSize(2).halfOpenCalculateSize(1).build();
        for (int i = 0; i < 3; i++) {
            // The lambda only throws, so it fits both a value-returning and a void functional
            // interface; the cast picks the void one.
            assertThrows(DWBusinessException.class, () -> DWFuseExecutor.execute((DWVoidFuse) p -> {
                throw new DWBusinessException("no stock");
            }, new DWFuseParameter(), outbound));
        }
        // The call still succeeds after three business failures, showing the circuit stayed
        // closed.
        assertEquals("ok", DWFuseExecutor.execute(p -> "ok", new DWFuseParameter(), outbound).getResponse());
    }

    @Test
    void fuseYmlValuesWinAndTheAnnotationFillsWhatItLeavesOut() throws Exception {
        // The YAML sets only openSec 5, for both methods, and gives no inbound section.
        FuseConfig config = new Yaml().loadAs("fuse:\n  DWSys.fuseDemo.fetch:\n    outbound:\n      openSec: 5\n"
                + "  DWSys.fuseDemo.greet:\n    outbound:\n      openSec: 5\n", FuseConfig.class);
        OutboundConfig outbound = ConfigDecider.get(config,
                FuseDemoService.class.getMethod("fetch", String.class).getAnnotation(FuseOutbound.class));
        // openSec 5 comes from the YAML; failure rate 50, half-open size 1 and close size 2 come
        // from the annotation on fetch.
        assertEquals("5 50 1 2", outbound.getOpenSec() + " " + outbound.getFailureRate() + " "
                + outbound.getHalfOpenCalculateSize() + " " + outbound.getCloseCalculateSize());
        InboundConfig inbound = ConfigDecider.get(config,
                FuseDemoService.class.getMethod("greet", String.class).getAnnotation(FuseInbound.class));
        // greet has no inbound entry in this YAML, so limit 2 and maxWaitSec 0 both come from its
        // annotation.
        assertEquals("2 0", inbound.getLimit() + " " + inbound.getMaxWaitSec());
    }
}
