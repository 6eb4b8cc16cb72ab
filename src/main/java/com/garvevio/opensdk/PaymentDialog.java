package com.garvevio.opensdk;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.util.SdkConstants;
import com.garvevio.opensdk.util.SdkState;

/**
 * The payment page in a WebView. The page ends by loading garvevio://payment?status=...
 */
public class PaymentDialog extends DialogFragment {

    private static PaymentDialog instance;

    private String productId;
    private PaymentCallback callback;
    private boolean finished;

    public static synchronized PaymentDialog getInstance() {
        if (instance == null) instance = new PaymentDialog();
        return instance;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCallback(PaymentCallback callback) {
        this.callback = callback;
    }

    public void close() {
        if (isAdded()) dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset for each new view, because the same instance is reused across purchases and a
        // previous purchase leaves it true.
        finished = false;
        WebView webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " " + getString(R.string.webview_useragent_suffix));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPageResult(Uri.parse(url));
            }
        });
        // The Uri builder encodes each value, giving for example
        // ...?app_id=app-1&product_id=gem_100&access_token=...&category=gems&theme=spring.
        webView.loadUrl(Uri.parse(SdkConstants.paymentUrl).buildUpon()
                .appendQueryParameter("app_id", SdkState.getAppId())
                .appendQueryParameter("product_id", productId)
                .appendQueryParameter("access_token", SdkState.getSession().getAccessToken())
                .appendQueryParameter("category", SdkState.category)
                .appendQueryParameter("theme", SdkState.theme)
                .toString());
        return webView;
    }

    private boolean onPageResult(Uri uri) {
        // Any other URL returns false so the WebView loads it normally; the result URL returns
        // true and is never loaded.
        if (!"garvevio".equals(uri.getScheme()) || !"payment".equals(uri.getHost())) return false;
        // Set before reporting and closing, so the onDismiss that close triggers does not also
        // report a cancel.
        finished = true;
        if ("success".equals(uri.getQueryParameter("status"))) {
            callback.onComplete(uri.getQueryParameter("data"));
        } else {
            // Every status other than success, a missing one included, is reported as an error
            // carrying the message parameter.
            callback.onError(uri.getQueryParameter("message"));
        }
        close();
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!finished) callback.onCancel();
        finished = true;
    }
}
