/*
 * Starts IAMStubServer on a free port, then the gateway in IAM token mode pointing at it, and
 * checks that a token from the IAM server's login reaches the demo service with the profile IAM
 * holds. The second test turns exchangeIntegrationToken on in the shared DWIAMProperties bean
 * through reflection and turns it off again in finally, so the other test sees the unexchanged
 * behaviour whatever the run order.
 */
package com.drarenor.gateway.token;

import static com.drarenor.gateway.GatewayTestSupport.DEMO;
import static com.drarenor.gateway.GatewayTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.GatewayTestSupport;
import com.drarenor.iam.DWIAMProperties;
import com.drarenor.stub.iam.IAMStubServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * serverHttpTokenmode=IAM against the IAM stand-in.
 */
class IamTokenModeTest {

    static String iamUrl;

    @BeforeAll
    static void start() throws Exception {
        // Takes a free port by opening and closing a ServerSocket on port 0, then gives that
        // number to the IAM server.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        IAMStubServer.main(new String[] {String.valueOf(port)});
        iamUrl = "http://127.0.0.1:" + port;
        GatewayTestSupport.start("--serverHttpTokenmode=IAM", "--iamUrl=" + iamUrl);
    }

    /**
     * Logs in with the given userId under tenant t9 and returns the token field of the JSON
     * answer.
     */
    static String iamLogin(String userId) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(iamUrl + "/api/iam/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"userId\":\"" + userId + "\",\"tenantId\":\"t9\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        return new JSONObject(response.body()).getString("token");
    }

    @Test
    void aTokenIamKnowsReachesTheServiceWithItsProfileAndAnUnknownOneIsRefused() throws Exception {
        HttpResponse<String> known = post(DEMO + "whoami", Map.of("token", iamLogin("alice")), "{}");
        // The profile is expected to carry userName equal to userId along with tenant t9.
        assertEquals("{\"tenantId\":\"t9\",\"userName\":\"alice\",\"userId\":\"alice\"}", known.body());
        // A token the IAM server does not know is expected to be refused with 401.
        assertEquals(401, post(DEMO + "whoami", Map.of("token", "bogus"), "{}").statusCode());
    }

    @Test
    void theExchangedIntegrationTokenReachesTheServiceContext() throws Exception {
        DWIAMProperties properties = SpringContextUtils.getBean(DWIAMProperties.class);
        // Changes the live bean the gateway reads, so the next calls use the exchange.
        ReflectionTestUtils.setField(properties, "exchangeIntegrationToken", true);
        try {
            String token = iamLogin("bob");
            String seen = post(DEMO + "token", Map.of("token", token), "{}").body();
            // The exchanged token is expected as a JSON string starting with ict-, which is why
            // the check includes the opening quote.
            assertTrue(seen.startsWith("\"ict-"), seen);
            // The profile is expected to stay the same after the exchange.
            assertEquals("{\"tenantId\":\"t9\",\"userName\":\"bob\",\"userId\":\"bob\"}", post(DEMO + "whoami", Map.of("token", token), "{}").body());
        } finally {
            ReflectionTestUtils.setField(properties, "exchangeIntegrationToken", false);
        }
    }
}
