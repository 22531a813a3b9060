/*
 * Integration test of EAI chains, whose state the gateway keeps in Redis under the bio profile.
 * The first chain call blocks in a background thread while callbacks post to /eai/callback with
 * the chain's reqid as parent reqid. Each step adds its numbers, and the end callback releases the
 * waiting call with the total. The test reads Redis directly to learn when a chain has started and
 * to check that its keys are removed.
 */
package com.drarenor.gateway.controller;

import static com.drarenor.gateway.GatewayTestSupport.eai;
import static com.drarenor.gateway.GatewayTestSupport.eaiBody;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static com.drarenor.gateway.controller.EaiNioControllerTest.assertSrv;
import static com.drarenor.gateway.controller.EaiNioControllerTest.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.drarenor.gateway.GatewayTestSupport;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EAI chains kept in Redis (bio). Needs the redis-server whose port .ci/run gives in REDIS_PORT; the gateway finds it
 * through test resource redis/dw-cache.properties, on the classpath of failsafe's JVM only.
 */
class EaiChainIT {

    static RedisCommands<String, String> redis;

    @BeforeAll
    static void start() throws Exception {
        String port = System.getenv("REDIS_PORT");
        // Without REDIS_PORT the whole class is skipped, not failed.
        assumeTrue(port != null, "no REDIS_PORT: .ci/run starts a redis-server for this test");
        redis = RedisClient.create("redis://127.0.0.1:" + port).connect().sync();
        // These profiles apply only if this class is the first to start the gateway.
        GatewayTestSupport.start("--spring.profiles.active=lite,bio,tomcat");
    }

    @Test
    void chainWaitsForTheCallbackThatEndsItThenAnswersItsTotalAndClearsItsKeys() throws Exception {
        Future<HttpResponse<String>> chain = startChain("c1", "[1,2]");
        // Chain c1 starts with [1,2] and the step adds 3, so the step already answers the running
        // sum 6 while the chain call keeps waiting.
        assertEquals(6, parameter(callback("dwsys.eai.chain.step", "c1", "[3]")).getInt("sum"));
        assertFalse(chain.isDone());
        assertSrv("000", callback("dwsys.eai.chain.end", "c1", "[4]"));
        JSONObject total = parameter(chain.get(20, TimeUnit.SECONDS));
        // The end callback adds 4, giving 1+2+3+4 = 10, and steps is 1 because it counts only the
        // step callback.
        assertEquals("10|1", total.getInt("sum") + "|" + total.getInt("steps"));
        assertEquals(List.of(), redis.keys("eai:chain:*c1"));
    }

    @Test
    void failingCallbackEndsTheChainWithItsError() throws Exception {
        Future<HttpResponse<String>> chain = startChain("c2", "[1]");
        // A non-numeric step fails its own callback with srvcode 100, and it also ends the waiting
        // chain with execution code -1.
        assertSrv("100", callback("dwsys.eai.chain.step", "c2", "[\"x\"]"));
        JSONObject error = new JSONObject(chain.get(20, TimeUnit.SECONDS).body());
        assertEquals("-1", error.getJSONObject("std_data").getJSONObject("execution").getString("code"));
    }

    /** sends the chain's first call and waits until the gateway keeps the chain in Redis */
    static Future<HttpResponse<String>> startChain(String reqid, String numbers) throws Exception {
        Future<HttpResponse<String>> chain = Executors.newSingleThreadExecutor()
                .submit(() -> eai("dwsys.eai.chain", reqid, Map.of(), eaiBody("{\"numbers\":" + numbers + "}")));
        // Polls every 50 ms for up to 200 tries, about 10 s, so no callback is sent before the
        // chain exists in Redis.
        for (int i = 0; redis.exists("eai:chain:progress:sync:" + reqid) == 0; i++) {
            assertTrue(i < 200, "the chain did not start");
            Thread.sleep(50);
        }
        return chain;
    }

    static HttpResponse<String> callback(String callbackId, String parentReqid, String numbers) throws Exception {
        return post("/eai/callback", Map.of("digi-callback-callback", callbackId, "digi-callback-parent-reqid", parentReqid),
                eaiBody("{\"numbers\":" + numbers + "}"));
    }
}
