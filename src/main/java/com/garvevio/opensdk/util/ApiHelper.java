/*
 * Wraps ApiService calls that need work done on the reply. refreshSession trades the session's
 * token and refresh token for a new access token and writes the reply into the session. bindUserId
 * only logs its outcome, and getOrderInfo passes the reply through.
 */
package com.garvevio.opensdk.util;

import com.garvevio.opensdk.SdkUtils;
import com.garvevio.opensdk.UserSession;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.network.ApiService;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiHelper {

    private ApiHelper() {
    }

    /**
     * Gets a new access token for the session's user from the SSO server and saves the session.
     */
    public static void refreshSession(GarveVioCallback callback) {
        UserSession session = SdkState.getSession();
        // The session object read here is the one updated and saved on success, even if another
        // session became current meanwhile; saving makes it current again.
        ApiService.getInstance().refreshSession(session.getToken(), session.getRefreshToken(), new GarveVioCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject dataJson = new JSONObject(data).getJSONObject("data");
                    // user_id and access_token are required, and a missing one throws into the
                    // catch below; refresh_token and scope fall back to empty strings. The expiry
                    // set below is the current time in seconds plus expires_in, for example
                    // 1,000,000 + 3600 = 1,003,600. A missing expires_in adds 0.
                    session.setUserId(dataJson.getString("user_id"));
                    session.setAccessToken(dataJson.getString("access_token"));
                    session.setRefreshToken(dataJson.optString("refresh_token"));
                    session.setScope(dataJson.optString("scope"));
                    // In seconds, the unit that UserSession.isExpired compares with.
                    session.setExpireTime(System.currentTimeMillis() / 1000L + dataJson.optLong("expires_in"));
                } catch (JSONException e) {
                    // A failed parse reports code -1 and skips the save.
                    callback.onError(new ResponseThrowable(-1, e.getMessage()).toString());
                    return;
                }
                SdkUtils.saveSession(SdkState.getContext(), session);
                callback.onSuccess(data);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Fire and forget: the outcome only reaches the log.
     */
    public static void bindUserId(String externalUserId) {
        ApiService.getInstance().bindUserId(externalUserId, new GarveVioCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.d("bindUserId: " + data);
            }

            @Override
            public void onError(String error) {
                Logger.d("bindUserId failed: " + error);
            }
        });
    }

    public static void getOrderInfo(GarveVioCallback callback, String orderId) {
        ApiService.getInstance().getOrderInfo(orderId, callback);
    }
}
