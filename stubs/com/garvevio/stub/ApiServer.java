/*
 * Runs an in-process HTTP server on a free loopback port, and every request gets HTTP status 200
 * with a JSON body whose own code field tells success or failure, 400 when parsing or lookup
 * throws. The query string and form body are merged into one parameter map. The config, sso/token,
 * version and reward paths need no access token, and every other path needs one issued by
 * sso/token. Tests shape the state through the public fields and through addProduct, addUser,
 * addOrder and pay before the SDK calls in.
 */
package com.garvevio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GarveVio API server, with its sign-in and billing, on 127.0.0.1; not the real
 * service. Products, store users and orders live in memory. Nothing pays: an order stays unpaid
 * until a test's own call to pay(). The licence check always refuses and nothing signs.
 */
public class ApiServer {

    public int storeAppId = 12345;
    public int latestVersion = 1;
    public int minStoreVersion;
    public String fallbackUrl = "";
    public final Map<String, Integer> rewards = new ConcurrentHashMap<>();
    public final Map<String, String> bound = new ConcurrentHashMap<>();

    private final List<JSONObject> products = new ArrayList<>();
    /** Store tokens and refresh tokens, to the user id. */
    private final Map<String, String> signIn = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final HttpServer server;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addProduct(String code, String name, String price) throws JSONException {
        products.add(new JSONObject().put("code", code).put("name", name).put("price", price));
    }

    /** Returns the user's store token; the nickname is the store app's. */
    public synchronized String addUser(String userId, String nickname) {
        String token = "store-" + UUID.randomUUID();
        signIn.put(token, userId);
        return token;
    }

    public synchronized String addOrder(String userId, String productId, String category, String theme) throws JSONException {
        String orderId = "order-" + (orders.size() + 1);
        orders.put(orderId, new JSONObject().put("order_id", orderId).put("user_id", userId).put("product_id", productId)
                .put("category", category).put("theme", theme).put("status", "unpaid"));
        return orderId;
    }

    /** A test's own call: the order is paid and gets a purchase token. */
    public synchronized void pay(String orderId) throws JSONException {
        orders.get(orderId).put("status", "paid").put("purchase_token", "purchase-" + UUID.randomUUID());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath().substring(1), params);
        } catch (JSONException | RuntimeException e) {
            reply = "{\"code\":400,\"message\":\"bad request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Success carries data; any other code carries it as the message. */
    private static String reply(int code, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("message", code == 200 ? "success" : data)
                .put("data", code == 200 ? data : null).toString();
    }

    private synchronized String answer(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "config":
                boolean old = Integer.parseInt(params.get("store_version")) < minStoreVersion;
                return reply(200, new JSONObject().put("store_app_id", storeAppId).put("store_url", url() + "app/")
                        .put("payment_url", url() + "pay").put("sso_url", url() + "sso/token")
                        .put("sdk_fallback_url", fallbackUrl).put("garvevio_update_url", old ? url() + "update" : ""));
            case "sso/token":
                String userId = signIn.getOrDefault(params.get("token"), signIn.get(params.get("refresh_token")));
                if (userId == null) return reply(401, "unknown token");
                String accessToken = "access-" + UUID.randomUUID();
                String refreshToken = "refresh-" + UUID.randomUUID();
                accessTokens.put(accessToken, userId);
                signIn.put(refreshToken, userId);
                return reply(200, new JSONObject().put("user_id", userId).put("access_token", accessToken)
                        .put("refresh_token", refreshToken).put("expires_in", 7200).put("scope", "basic"));
            case "version":
                return reply(200, new JSONObject().put("version_code", latestVersion));
            case "reward":
                int reward = rewards.getOrDefault(String.valueOf(signIn.get(params.get("token"))), 0);
                return reply(200, new JSONObject().put("type", "SUCCESS").put("result", new JSONObject().put("bindedReward", reward)));
            default:
        }
        String user = accessTokens.get(params.get("access_token"));
        if (user == null) return reply(401, "invalid access_token");
        JSONArray found = new JSONArray();
        switch (path) {
            case "user/bind":
                bound.put(user, params.get("external_user_id"));
                return reply(200, new JSONObject());
            case "products":
                int from = Math.min(Integer.parseInt(params.getOrDefault("offset", "0")), products.size());
                int to = Math.min(from + Integer.parseInt(params.getOrDefault("limit", "1000")), products.size());
                return reply(200, new JSONArray(products.subList(from, to)));
            case "product":
                for (JSONObject product : products) {
                    if (product.getString("code").equals(params.get("code"))) return reply(200, product);
                }
                return reply(404, "no such product");
            case "purchases":
                for (JSONObject order : orders.values()) {
                    if (order.getString("user_id").equals(user) && order.has("purchase_token") && !order.has("consumed")
                            && matches(order, params, "category") && matches(order, params, "theme")) {
                        found.put(new JSONObject(order, new String[] {"order_id", "product_id", "purchase_token", "category", "theme"}));
                    }
                }
                return reply(200, found);
            case "consume":
                for (JSONObject order : orders.values()) {
                    if (order.getString("user_id").equals(user) && order.getString("product_id").equals(params.get("product_id"))
                            && order.optString("purchase_token").equals(params.get("purchase_token"))) {
                        return reply(200, order.put("consumed", true));
                    }
                }
                return reply(404, "no such purchase");
            case "order":
                JSONObject order = orders.get(params.get("order_id"));
                if (order == null || !order.getString("user_id").equals(user)) return reply(404, "no such order");
                return reply(200, new JSONObject(order, new String[] {"order_id", "product_id", "status"}));
            case "license":
                return reply(200, new JSONObject().put("status", "NOT_LICENSED"));
            default:
                return reply(404, "no such path");
        }
    }

    private static boolean matches(JSONObject order, Map<String, String> params, String name) {
        String wanted = params.getOrDefault(name, "");
        return wanted.isEmpty() || wanted.equals(order.optString(name));
    }
}
