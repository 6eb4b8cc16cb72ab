/*
 * Each public method names an HTTP method, an endpoint and its own name and value pairs. request
 * merges these with a copy of the config's common params, app_id and, when present, the session's
 * access token, then hands the map to the NetworkHttpClient held by NetworkConfig. That client
 * resolves relative endpoints such as config or products against the API url list, while
 * refreshSession passes the absolute SSO url. Replies go straight to the caller's callback.
 */
package com.garvevio.opensdk.network;

import com.garvevio.opensdk.UserSession;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.util.SdkConstants;
import com.garvevio.opensdk.util.SdkState;

import java.util.HashMap;
import java.util.Map;

/**
 * One request per call, with the common params, app_id and the session's access_token.
 */
public final class ApiService {

    private static final ApiService INSTANCE = new ApiService();

    private ApiService() {
    }

    public static ApiService getInstance() {
        return INSTANCE;
    }

    /**
     * Pairs of name and value; null values are left out.
     */
    private static void request(String method, String url, GarveVioCallback callback, String... pairs) {
        // A copy, so per-call params never land in the shared config map. Pairs are put last, so
        // they override a common param of the same name.
        Map<String, String> params = new HashMap<>(SdkState.getConfig().getParams());
        params.put("app_id", SdkState.getAppId());
        UserSession session = SdkState.getSession();
        // With no session or no access token, the request goes out without access_token.
        if (session != null && session.getAccessToken() != null) {
            params.put("access_token", session.getAccessToken());
        }
        // pairs must have even length, name then value; an odd count throws
        // ArrayIndexOutOfBoundsException. For example, queryPurchases(null, "spring") sends theme
        // but no category.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) params.put(pairs[i], pairs[i + 1]);
        }
        NetworkConfig.getClient().request(method, url, params, callback);
    }

    public void getSdkConfig(GarveVioCallback callback) {
        request("GET", "config", callback);
    }

    public void refreshSession(String token, String refreshToken, GarveVioCallback callback) {
        request("POST", SdkConstants.ssoUrl, callback, "token", token, "refresh_token", refreshToken);
    }

    public void bindUserId(String externalUserId, GarveVioCallback callback) {
        request("POST", "user/bind", callback, "external_user_id", externalUserId);
    }

    public void getOrderInfo(String orderId, GarveVioCallback callback) {
        request("GET", "order", callback, "order_id", orderId);
    }

    public void consume(String productId, String purchaseToken, GarveVioCallback callback) {
        request("POST", "consume", callback, "product_id", productId, "purchase_token", purchaseToken);
    }

    public void getLatestVersionCode(GarveVioCallback callback) {
        request("GET", "version", callback);
    }

    public void queryProducts(GarveVioCallback callback) {
        request("GET", "products", callback);
    }

    public void queryProductsPage(int offset, int limit, GarveVioCallback callback) {
        // Both numbers travel as decimal text: queryProductsPage(1, 20) sends offset=1 and
        // limit=20.
        request("GET", "products", callback, "offset", String.valueOf(offset), "limit", String.valueOf(limit));
    }

    public void queryProductsInfo(String code, GarveVioCallback callback) {
        request("GET", "product", callback, "code", code);
    }

    public void queryPurchases(String category, String theme, GarveVioCallback callback) {
        request("GET", "purchases", callback, "category", category, "theme", theme);
    }

    public void checkReward(String token, GarveVioCallback callback) {
        request("GET", "reward", callback, "token", token);
    }

    public void checkLicense(String nonce, GarveVioCallback callback) {
        request("GET", "license", callback, "nonce", nonce);
    }
}
