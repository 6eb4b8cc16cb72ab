/*
 * Keeps the SDK's process-wide values as statics, from context and config to the signing key and
 * the current session. It also keeps a gate that holds back work until the server config has
 * loaded. whenConfigLoaded queues runnables while the gate is closed, onConfigLoaded opens it and
 * runs the queue, and init closes it again for the next fetch.
 */
package com.garvevio.opensdk.util;

import android.content.Context;
import android.util.Base64;

import com.garvevio.opensdk.UserSession;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the whole SDK in this process.
 */
public final class SdkState {

    private static Context context;
    private static final SdkConfig config = new SdkConfig();
    private static String appId;
    private static PublicKey publicKey;
    /**
     * Volatile, so a session replaced on one thread is seen by reads on other threads without a
     * lock.
     */
    private static volatile UserSession session;
    private static String storeUrl;
    private static boolean configLoaded;
    private static final List<Runnable> waiting = new ArrayList<>();

    public static int storeAppId;
    public static String category = "";
    public static String theme = "";
    public static int bindedReward;

    private SdkState() {
    }

    /**
     * Called for each new SDK instance, whose config is then fetched again.
     */
    public static void init(Context context) {
        // The application context is stored, so this static field never holds on to an activity.
        SdkState.context = context.getApplicationContext();
        synchronized (waiting) {
            // Runnables queued before this call stay queued and run at the next onConfigLoaded.
            configLoaded = false;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static SdkConfig getConfig() {
        return config;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        SdkState.appId = appId;
    }

    /**
     * Returns null when the Base64 X.509 key decodes, else the error message.
     */
    public static String setPublicKey(String key) {
        try {
            // On failure the key set earlier, or null, is kept.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            return null;
        } catch (Exception e) {
            return "PUBLIC_KEY is not a valid RSA public key: " + e.getMessage();
        }
    }

    public static PublicKey getPublicKey() {
        return publicKey;
    }

    public static UserSession getSession() {
        return session;
    }

    public static void setSession(UserSession session) {
        SdkState.session = session;
    }

    public static String getStoreUrl() {
        return storeUrl;
    }

    public static void setStoreUrl(String storeUrl) {
        SdkState.storeUrl = storeUrl;
    }

    public static String getRewardResult() {
        // A bindedReward of 1 gives {"code":200,"message":"success","data":{"bindedReward":1}}.
        return "{\"code\":200,\"message\":\"success\",\"data\":{\"bindedReward\":" + bindedReward + "}}";
    }

    public static void whenConfigLoaded(Runnable runnable) {
        synchronized (waiting) {
            if (!configLoaded) {
                waiting.add(runnable);
                return;
            }
        }
        // Runs on the calling thread when the config is already loaded; queued runnables run
        // instead on the thread that calls onConfigLoaded.
        runnable.run();
    }

    public static void onConfigLoaded() {
        List<Runnable> runnables;
        synchronized (waiting) {
            configLoaded = true;
            runnables = new ArrayList<>(waiting);
            waiting.clear();
        }
        // The runnables run from a copy, outside the lock, so they cannot stall threads waiting on
        // it. A runnable that calls whenConfigLoaded runs at once, since the gate is already open.
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }
}
