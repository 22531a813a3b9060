package com.drarenor.gateway;

import com.drarenor.app.module.utils.DWResourceUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts the gateway once per test JVM through DWApiGatewayApplication.main and calls it over HTTP.
 */
public final class GatewayTestSupport {

    /**
     * Built from server.port in dw-server.properties, so every test addresses the port configured
     * for the gateway.
     */
    public static final String BASE_URL = "http://127.0.0.1:"
            + DWResourceUtils.getProperties("dw-server.properties").getProperty("server.port");

    /** the demo service of the DWSys stand-in module */
    public static final String DEMO = "/restful/service/DWSys/IDemoService/";

    private static boolean started;

    private GatewayTestSupport() {
    }

    /** args as on the command line, e.g. --spring.profiles.active=lite,bio,tomcat */
    public static synchronized void start(String... args) throws Exception {
        // main runs at most once per JVM. Later calls with other args are ignored, so the first
        // test class to start fixes the profiles.
        if (!started) {
            DWApiGatewayApplication.main(args);
            started = true;
        }
    }

    public static HttpResponse<String> post(String path, Map<String, String> headers, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE_URL + path)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json"), headers);
    }

    /** logs in at the demo service as u1 of tenant t1 and answers the token */
    public static String login() throws Exception {
        HttpResponse<String> response = post(DEMO + "login", Map.of(), "{\"userId\":\"u1\",\"tenantId\":\"t1\"}");
        return new JSONObject(response.body()).getJSONObject("response").getString("token");
    }

    /** an EAI call as the ESP makes it: service name in digi-service, request id in digi-reqid */
    public static HttpResponse<String> eai(String name, String reqid, Map<String, String> headers, String body) throws Exception {
        // Copied because callers pass immutable Map.of maps, which put would reject.
        Map<String, String> all = new HashMap<>(headers);
        all.put("digi-service", new JSONObject().put("name", name).toString());
        all.put("digi-reqid", reqid);
        return post("/eai", all, body);
    }

    /** an EAI message body whose std_data.parameter is the given JSON */
    public static String eaiBody(String parameter) {
        return "{\"std_data\":{\"parameter\":" + parameter + "}}";
    }

    public static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE_URL + pathAndQuery)).GET(), Map.of());
    }

    public static HttpResponse<String> send(HttpRequest.Builder builder, Map<String, String> headers) throws Exception {
        // setHeader replaces rather than adds, so a Content-Type given by the caller overrides the
        // JSON default set in post.
        headers.forEach(builder::setHeader);
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
