/*
 * Builds the map that ApiService copies into every request. init records the app's package name
 * and version code, the store app's version code, the SDK version and the sign method.
 */
package com.garvevio.opensdk.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.garvevio.opensdk.BuildConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The params sent with every request. setChannel may come before init, so init keeps it.
 */
public class SdkConfig {

    /**
     * ConcurrentHashMap, so it can be read while another thread sets the channel. It rejects null
     * values, so signMethod and channel must not be null.
     */
    private final Map<String, String> params = new ConcurrentHashMap<>();
    private String signMethod;

    public void init(Activity activity, String signMethod) {
        this.signMethod = signMethod;
        PackageManager packageManager = activity.getPackageManager();
        params.put("package_name", activity.getPackageName());
        params.put("version_code", versionCode(packageManager, activity.getPackageName()));
        params.put("store_version", versionCode(packageManager, SdkConstants.garveVioPackage));
        params.put("sdk_version", BuildConfig.VERSION_NAME);
        params.put("sign_method", signMethod);
    }

    private static String versionCode(PackageManager packageManager, String packageName) {
        try {
            // A package that is not installed reports 0, so without the store app store_version is
            // "0".
            return String.valueOf(packageManager.getPackageInfo(packageName, 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public void setChannel(String channel) {
        params.put("channel", channel);
    }

    public String getSignMethod() {
        return signMethod;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
