/*
 * Starts the gateway with app authentication on, two excluded URI patterns, an inner-invocation
 * secret of s3cret and an app-auth secret of any, then checks which calls get through the token
 * filter. APP_TOKEN is signed with that app-auth secret, so it passes where a token signed with
 * another key is refused with a 400.
 */
package com.drarenor.gateway.filter;

import static com.drarenor.gateway.GatewayTestSupport.DEMO;
import static com.drarenor.gateway.GatewayTestSupport.login;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.drarenor.gateway.GatewayTestSupport;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * App authentication (digi-middleware-auth-app) and inner invocations.
 */
class TokenFilterTest {

    /**
     * The HMAC256 key must equal the --appAuthSecret value below.
     */
    static final String APP_TOKEN = JWT.create().withClaim("id", "app1").sign(Algorithm.HMAC256("any"));

    @BeforeAll
    static void start() throws Exception {
        // The trailing * in hel* makes the pattern cover hello.
        GatewayTestSupport.start("--appAuthEnabled=true", "--appAuthExcludeURIs=/restful/service/DWSys/IDemoService/hel*,/restful/service/DWSys/IDemoService/login",
                "--innerInvocationSecret=s3cret", "--appAuthSecret=any");
    }

    @Test
    void appAuthRefusesACallWithoutItUnlessItsUriIsExcluded() throws Exception {
        String whoami = DEMO + "whoami";
        // A valid user token alone, without the app-auth header, is expected to be refused.
        assertEquals(400, post(whoami, Map.of("token", login()), "{}").statusCode());
        assertEquals(200, post(whoami, Map.of("token", login(), "digi-middleware-auth-app", APP_TOKEN), "{}").statusCode());
        String forged = JWT.create().withClaim("id", "app1").sign(Algorithm.HMAC256("forged"));
        assertEquals(400, post(whoami, Map.of("token", login(), "digi-middleware-auth-app", forged), "{}").statusCode());
        // hello matches the excluded pattern, so it passes with neither an app token nor a user
        // token.
        assertEquals(200, post(DEMO + "hello", Map.of(), "{\"name\":\"a\"}").statusCode());
    }

    @Test
    void innerInvocationSkipsTheTokenOnlyWithTheConfiguredSecret() throws Exception {
        String whoami = DEMO + "whoami";
        // These headers carry an app token and a profile JSON but no user token; the inner secret
        // is added per call.
        Map<String, String> inner = Map.of("digi-middleware-auth-app", APP_TOKEN, "digi-inner-invocation-profile", "{\"userId\":\"inner\"}");
        assertEquals("{\"userId\":\"inner\"}", post(whoami, with(inner, "digi-inner-invocation-secret", "s3cret"), "{}").body());
        // With the right secret, the service is expected to see no token at all, serialized as
        // null.
        assertEquals("null", post(DEMO + "token", with(inner, "digi-inner-invocation-secret", "s3cret"), "{}").body());
        assertEquals(400, post(whoami, with(inner, "digi-inner-invocation-secret", "guess"), "{}").statusCode());
    }

    /**
     * Map.of gives an immutable map, so the headers are copied into a HashMap before another is
     * added.
     */
    static Map<String, String> with(Map<String, String> headers, String name, String value) {
        java.util.HashMap<String, String> copy = new java.util.HashMap<>(headers);
        copy.put(name, value);
        return copy;
    }
}
