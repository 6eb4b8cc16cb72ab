/*
 * Each request is encoded once, then sent as a GET query or a form POST body. It goes either to
 * one absolute url or to each API base url in turn, and the first reply read without an
 * IOException ends the loop. That body, or a code -1 error when every attempt failed, is passed to
 * the main-thread executor. There deliver turns a JSON code of 200 into onSuccess and anything
 * else into onError. The debug flag and the connection limit are process-wide and set through
 * static methods.
 */
package com.garvevio.opensdk.network;

import com.garvevio.opensdk.TaskExecutor;
import com.garvevio.opensdk.ThreadPools;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Requests on the background executor; the callback always runs on the main thread.
 */
public class NetworkHttpClient {

    private static boolean debug;
    private final int timeoutMillis;

    private NetworkHttpClient(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public static void setDebug(boolean debug) {
        NetworkHttpClient.debug = debug;
    }

    public static void setMaxConnections(int maxConnections) {
        // Sets a JVM-wide system property, so the limit applies to every HttpURLConnection in the
        // process, not only to this client.
        System.setProperty("http.maxConnections", String.valueOf(maxConnections));
    }

    public static NetworkHttpClient create(int timeoutMillis) {
        return new NetworkHttpClient(timeoutMillis);
    }

    /**
     * An absolute url is called alone; a path is tried on each API url in turn until one answers.
     */
    public void request(String method, String url, Map<String, String> params, GarveVioCallback callback) {
        TaskExecutor.getBackgroundExecutor().execute(() -> {
            // Default reply when no base answers, for example {"code":-1,"message":"no server
            // reached for config"}, which deliver reports through onError.
            String body = new ResponseThrowable(-1, "no server reached for " + url).toString();
            String query = encode(params);
            // A url starting with http, https included, is used whole through one empty base. A
            // path such as config becomes each API url followed by config, in list order.
            List<String> bases = url.startsWith("http") ? Collections.singletonList("") : SdkConstants.apiUrls;
            for (String base : bases) {
                try {
                    body = send(method, base + url, query);
                    break;
                } catch (IOException e) {
                    Logger.d(base + url + " failed: " + e);
                }
            }
            // Copied into a final local because the lambda below can only capture effectively
            // final variables.
            String reply = body;
            ThreadPools.getMainThreadExecutor().execute(() -> deliver(reply, callback));
        });
    }

    private String send(String method, String url, String query) throws IOException {
        boolean get = "GET".equals(method);
        if (debug) Logger.d(method + " " + url + " " + query);
        // GET always appends ? and the query, even when the query is empty.
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestMethod(method);
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (debug) Logger.d("reply " + body);
            return body;
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            // Names and values are encoded as UTF-8 form data, so {a=1, b=x y} gives a=1&b=x+y.
            // Pair order follows the map's iteration order.
            query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    private static void deliver(String body, GarveVioCallback callback) {
        try {
            JSONObject json = new JSONObject(body);
            // A body without a numeric code counts as code 0 and goes to onError. On success the
            // callback gets the whole body, not only its data.
            if (json.optInt("code") == 200) {
                callback.onSuccess(body);
            } else {
                callback.onError(new ResponseThrowable(json.optInt("code"), json.optString("message")).toString());
            }
        } catch (JSONException e) {
            callback.onError(new ResponseThrowable(-1, e.getMessage()).toString());
        }
    }
}
