package com.drarenor.stub.iam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the IAM sign-in service (not part of this program): a tiny HTTP server answering the calls
 * TokenService makes in IAM mode (serverHttpTokenmode=IAM, iamUrl pointing here).
 * POST /api/iam/login {"userId", "userName"?, "tenantId"?, "expiresIn"? seconds} -> {"token"}
 * POST /api/iam/token/verify, header token -> {"profile"} | 401 {"message", "expired"?}
 * POST /api/iam/token/exchange, header token -> {"profile", "token": integration token} | 401
 * Usage: java com.drarenor.stub.iam.IAMStubServer [port, default 8091]
 */
public class IAMStubServer {

    private record Session(JSONObject profile, long expiresAt) {
    }

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/iam/login", IAMStubServer::login);
        server.createContext("/api/iam/token/verify", exchange -> verify(exchange, false));
        server.createContext("/api/iam/token/exchange", exchange -> verify(exchange, true));
        server.start();
        System.out.println("IAM stub listening on 127.0.0.1:" + port);
    }

    private static void login(HttpExchange exchange) throws IOException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String userId = body.optString("userId");
        if (userId.isEmpty()) {
            send(exchange, 400, new JSONObject().put("message", "userId is required"));
            return;
        }
        JSONObject profile = new JSONObject().put("userId", userId)
                .put("userName", body.optString("userName", userId))
                .put("tenantId", body.optString("tenantId", "default"));
        long expiresAt = System.currentTimeMillis() + body.optLong("expiresIn", 86400) * 1000;
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(profile, expiresAt));
        send(exchange, 200, new JSONObject().put("token", token));
    }

    private static void verify(HttpExchange exchange, boolean exchangeToken) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            send(exchange, 401, new JSONObject().put("message", "token is not issued by IAM"));
        } else if (session.expiresAt() < System.currentTimeMillis()) {
            send(exchange, 401, new JSONObject().put("message", "token is expired").put("expired", true));
        } else {
            JSONObject result = new JSONObject().put("profile", session.profile());
            if (exchangeToken) {
                String integrationToken = "ict-" + UUID.randomUUID();
                sessions.put(integrationToken, session);
                result.put("token", integrationToken);
            }
            send(exchange, 200, result);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
