/*
 * Login runs only after the config has loaded. When forced, or when the current session has no
 * user id, it takes the user from the store app's session provider and saves it as current. It
 * then replies at once if the session is valid, or after an SSO refresh otherwise. The success
 * body is built from the current session at reply time, so the caller receives a refreshed access
 * token.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.widget.Toast;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.util.ApiHelper;
import com.garvevio.opensdk.util.AppUtils;
import com.garvevio.opensdk.util.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in the store app's user once the config has loaded, refreshing the access token when needed.
 */
final class LoginManager {

    void login(GarveVioCallback callback, Activity activity, boolean forceLogin) {
        SdkState.whenConfigLoaded(() -> {
            // SdkState.getSession() must already be non-null here.
            if (forceLogin || SdkState.getSession().getUserId() == null) {
                UserSession user = AppUtils.readSession(activity);
                if (user == null) {
                    Toast.makeText(activity, R.string.toast_login_fail, Toast.LENGTH_SHORT).show();
                    callback.onError(new ResponseThrowable(401, activity.getString(R.string.message_login_failed)).toString());
                    return;
                }
                SdkUtils.saveSession(activity, user);
            }
            if (SdkState.getSession().isSessionValid()) {
                callback.onSuccess(result());
                return;
            }
            ApiHelper.refreshSession(new GarveVioCallback() {
                @Override
                public void onSuccess(String data) {
                    callback.onSuccess(result());
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        });
    }

    /**
     * Builds {"code":200,"message":"success","data":{...}} with the access token under token. A
     * null field is left out, since JSONObject.put with a null value removes the key.
     */
    private static String result() {
        UserSession session = SdkState.getSession();
        try {
            JSONObject data = new JSONObject().put("user_id", session.getUserId())
                    .put("nickname", session.getNickname()).put("token", session.getAccessToken());
            return new JSONObject().put("code", 200).put("message", "success").put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
