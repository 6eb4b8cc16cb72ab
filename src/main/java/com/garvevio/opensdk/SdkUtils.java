package com.garvevio.opensdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvevio.opensdk.util.SdkState;

/**
 * The saved session and fallback URL, in the SharedPreferences garvevio_sdk.
 */
public final class SdkUtils {

    private SdkUtils() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("garvevio_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Makes the session current and saves it; a null session changes nothing. Null fields are
     * removed from the saved ones.
     */
    public static void saveSession(Context context, UserSession session) {
        if (session == null) return;
        SdkState.setSession(session);
        preferences(context).edit()
                .putString("user_id", session.getUserId())
                .putString("token", session.getToken())
                .putString("nickname", session.getNickname())
                .putString("access_token", session.getAccessToken())
                .putString("refresh_token", session.getRefreshToken())
                .putString("scope", session.getScope())
                .putLong("expire_time", session.getExpireTime())
                .apply();
    }

    public static String getSavedToken() {
        return preferences(SdkState.getContext()).getString("token", null);
    }

    /**
     * Forgets the user; the fallback URL stays.
     */
    public static void clear(Context context) {
        saveSession(context, new UserSession());
        SdkState.bindedReward = 0;
    }

    public static String getFallbackUrl() {
        return preferences(SdkState.getContext()).getString("fallback_url", "");
    }

    public static void setFallbackUrl(String url) {
        preferences(SdkState.getContext()).edit().putString("fallback_url", url).apply();
    }
}
