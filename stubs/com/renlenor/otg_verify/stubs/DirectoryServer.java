/*
 * Stand-in, not the real service: a small working replacement of the verification server at
 * www.sample-service.example, which can't be had here. It serves /oauth/token (a plain sign-in
 * stand-in: a token for the client id and secret it is told to know, 401 for others) and
 * /api/directory/verify/ (401 without a token it issued; success when its directory holds the
 * mobileNumber with that simId). start() points the JVM's http.proxyHost/http.proxyPort at it, so the
 * field's own URLs reach it on 127.0.0.1.
 */
package com.renlenor.otg_verify.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DirectoryServer {
    /** A request as the server got it. */
    public static class Received {
        public final String path;
        public final String accessToken;
        public final String body;

        Received(String path, String accessToken, String body) {
            this.path = path;
            this.accessToken = accessToken;
            this.body = body;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String> directory = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    public void addNumber(String mobileNumber, String simId) {
        directory.put(mobileNumber, simId);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/token", this::token);
        server.createContext("/api/directory/verify/", this::verify);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private Received read(HttpExchange exchange) throws IOException {
        Received request = new Received(exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("access_token"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        received.add(request);
        return request;
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(exchange).body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String secret = clients.get(form.getOrDefault("client_id", ""));
        if (!"client_credentials".equals(form.get("grant_type")) || secret == null || !secret.equals(form.get("client_secret"))) {
            answer(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
    }

    private void verify(HttpExchange exchange) throws IOException {
        Received request = read(exchange);
        if (request.accessToken == null || !tokens.contains(request.accessToken)) {
            answer(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        try {
            JSONObject verification = new JSONObject(request.body);
            String simId = directory.get(verification.getString("mobileNumber"));
            answer(exchange, 200, "{\"success\":" + verification.getString("simId").equals(simId) + "}");
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"invalid_request\"}");
        }
    }

    private void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
