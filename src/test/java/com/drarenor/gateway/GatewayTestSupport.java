package com.drarenor.gateway;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Starts the gateway once per test JVM through DWApiGatewayApplication.main and calls it over HTTP.
 */
public final class GatewayTestSupport {

    public static final String BASE_URL = "http://127.0.0.1:8085";

    private static boolean started;

    private GatewayTestSupport() {
    }

    /** args as on the command line, e.g. --spring.profiles.active=lite,bio,tomcat */
    public static synchronized void start(String... args) throws Exception {
        if (!started) {
            DWApiGatewayApplication.main(args);
            started = true;
        }
    }

    public static HttpResponse<String> post(String path, Map<String, String> headers, String body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE_URL + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json");
        headers.forEach(builder::header);
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
