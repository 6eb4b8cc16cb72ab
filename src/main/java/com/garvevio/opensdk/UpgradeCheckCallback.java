/*
 * Receives the SDK config response requested from GarveVioOpenSDK during initialization and turns
 * it into global SdkState and SdkConstants values and into the result the caller's callback
 * receives.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.util.CheckUtils;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkConstants;
import com.garvevio.opensdk.util.SdkState;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the SDK config response. It stores the store, payment, SSO and fallback URLs in global
 * state, then either shows a blocking upgrade dialog or reports success. Config fetch and
 * parse errors are passed straight through.
 */
final class UpgradeCheckCallback implements GarveVioCallback {
    /**
     * callback may be null; each place that uses it checks for that first.
     */
    UpgradeCheckCallback(Activity activity, GarveVioCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    final Activity activity;
    final GarveVioCallback callback;

    /**
     * Dismisses the dialog, opens the upgrade URL in a browser, then reports code 1000 with the
     * dialog text, so an upgrade always ends initialization as an error.
     */
    private static void openUpgradeUrl(String url, Activity activity, GarveVioCallback callback, String message, DialogInterface dialog, int which) {
        dialog.dismiss();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);

        if (callback != null) callback.onError(new ResponseThrowable(1000, message).toString());
    }

    @Override
    public void onError(String error) {
        Logger.d("first error: " + error);
        // The error string is passed on unchanged, and onConfigLoaded is not called on this path.
        if (callback != null) callback.onError(error);
    }

    @Override
    public void onSuccess(String data) {
        // Stays null when the response has no data object, which leads to the plain success path
        // below.
        String updateUrl = null;
        String fallbackUrl;
        try {
            JSONObject globalJson = new JSONObject(data);
            JSONObject dataJson = globalJson.optJSONObject("data");
            if (dataJson != null) {
                // optInt gives 0 when the key is missing, and 0 makes openGameDetail use the
                // package name.
                SdkState.storeAppId = dataJson.optInt("store_app_id");
                SdkState.setStoreUrl(dataJson.optString("store_url"));

                SdkConstants.paymentUrl = dataJson.optString("payment_url");
                SdkConstants.ssoUrl = dataJson.optString("sso_url");
                fallbackUrl = dataJson.optString("sdk_fallback_url");

                updateUrl = dataJson.optString("garvevio_update_url");
                String oldUrl = SdkUtils.getFallbackUrl();
                // A fallback URL is stored only when it is non-empty and differs from the saved
                // one; the contains checks keep each URL in apiUrls and fallbackUrls once.
                if (!"".equals(fallbackUrl) && !fallbackUrl.equals(oldUrl)) {
                    SdkUtils.setFallbackUrl(fallbackUrl);
                    if (!SdkConstants.apiUrls.contains(fallbackUrl))
                        SdkConstants.apiUrls.add(fallbackUrl);
                    if (!SdkConstants.fallbackUrls.contains(fallbackUrl))
                        SdkConstants.fallbackUrls.add(fallbackUrl);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure is reported through this class's onError with code -1, and the
            // return skips onConfigLoaded.
            onError(new ResponseThrowable(-1, e.getMessage()).toString());
            return;
        }

        Logger.d("updateUrl = " + updateUrl);
        if (CheckUtils.isNotEmpty(updateUrl)) {
            final String url = updateUrl;

            String country = Locale.getDefault().getCountry();
            // The Chinese dialog text is used only for the CN, HK and TW regions; every other
            // region gets English.
            boolean isZH = "CN".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "TW".equalsIgnoreCase(country);

            Logger.d("country = " + country + ", isZH = " + isZH);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = isZH ? "QooApp版本太低，請先升級QooApp" : "Please Upgrade to the latest GarveVio version";
            builder.setMessage(message);
            String install = isZH ? "安裝" : "Install";
            builder.setPositiveButton(install,
                    (dialog, which) -> openUpgradeUrl(url, activity, callback, message, dialog, which));
            // The dialog cannot be cancelled, so Install is the only way out, and that always
            // reports an error.
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
            // The button exists only after show, so its color is set after that call.
            Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setTextColor(Color.parseColor("#00c6e6"));
        } else if (callback != null) {
            // No upgrade URL means initialization succeeded, and a fixed success JSON is sent.
            callback.onSuccess("{\"code\":200,\"message\":\"success\"}");
        } else {
            Logger.d("callback == null");
        }

        // Runs on every success response that parses, dialog or not. onError never reaches it.
        SdkState.onConfigLoaded();
    }
}
