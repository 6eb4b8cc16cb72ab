/*
 * Process-wide addresses for the SDK: the store package name, the payment and SSO urls assigned
 * from outside, and the API url list that NetworkHttpClient tries in order.
 */
package com.garvevio.opensdk.util;

import com.garvevio.opensdk.SdkUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SdkConstants {

    public static final String garveVioPackage = "com.garvevio.app";

    public static String paymentUrl;
    public static String ssoUrl;
    public static List<String> apiUrls = new CopyOnWriteArrayList<>();
    public static List<String> fallbackUrls = new CopyOnWriteArrayList<>();

    private SdkConstants() {
    }

    /**
     * The API server first (system property garvevio.api_url), then the saved fallback URL.
     */
    public static void init() {
        // New lists on every call, so a second init yields the API url plus at most one fallback
        // instead of repeats.
        apiUrls = new CopyOnWriteArrayList<>();
        fallbackUrls = new CopyOnWriteArrayList<>();
        apiUrls.add(System.getProperty("garvevio.api_url", "https://api.garvevio.com/"));
        String fallbackUrl = SdkUtils.getFallbackUrl();
        if (CheckUtils.isNotEmpty(fallbackUrl)) {
            apiUrls.add(fallbackUrl);
            fallbackUrls.add(fallbackUrl);
        }
    }

    /**
     * Error text naming the missing manifest key and showing the meta-data element that supplies
     * it.
     */
    public static String missingPublicKeyError() {
        return "PUBLIC_KEY not defined. You must provide PUBLIC_KEY in AndroidManifest.xml.\n<meta-data\n" +
                "    android:name=\"com.garvevio.PUBLIC_KEY\"\n" +
                "    android:value=\"<Your Public Key>\" />";
    }
}
