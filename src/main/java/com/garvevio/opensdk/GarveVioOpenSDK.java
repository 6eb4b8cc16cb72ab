/*
 * Serves as the public entry point of the SDK. initialize reads the app id and public key from the
 * manifest meta-data, builds the single GarveVioOpenSDK object and starts the SDK config fetch.
 * That fetch is answered by UpgradeCheckCallback, which stores URLs in global state and may block
 * the app with an upgrade dialog. All other calls go through getInstance, and most of them first
 * require a session with a user id (checkInitialized). The query methods refresh an invalid
 * session and then call themselves again. Shared state such as the session, app id, store app id
 * and reward flag lives in the static SdkState.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.network.ApiService;
import com.garvevio.opensdk.network.NetworkConfig;
import com.garvevio.opensdk.network.NetworkHttpClient;
import com.garvevio.opensdk.util.ApiHelper;
import com.garvevio.opensdk.util.AppUtils;
import com.garvevio.opensdk.util.CheckUtils;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkConstants;
import com.garvevio.opensdk.util.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade: initialize creates the object, and every other public method runs on the
 * object that getInstance returns.
 */
@SuppressWarnings("UnusedDeclaration")
public class GarveVioOpenSDK {

    /**
     * Set only by initialize, and replaced by a new object on each successful call, so getInstance
     * returns whichever was built last.
     */
    private static GarveVioOpenSDK instance;

    private LoginManager loginManager;

    private LicenseChecker licenseChecker;

    private PaymentDialog paymentDialog;

    private static final Object instanceLock = new Object();

    /**
     * Read only by the constructor, which passes it to the config init, so setSignMethod affects
     * only instances created after it is called.
     */
    private static String signMethod = "sha256";
    public static final String SIGN_METHOD_SHA256 = "sha256";
    public static final String SIGN_METHOD_SHA1 = "sha1";

    /**
     * Built lazily by getNetworkClient under networkLock and then reused.
     */
    private NetworkHttpClient networkClient;

    private Object networkLock = new Object();

    private GarveVioOpenSDK(Activity activity) {
        // SdkState.init runs first because the later steps read SdkState's config, app id and
        // session.
        SdkState.init(activity);
        paymentDialog = PaymentDialog.getInstance();
        licenseChecker = new LicenseChecker(activity.getApplicationContext());
        loginManager = new LoginManager();
        SdkState.getConfig().init(activity, signMethod);

        // These static client settings are applied before getNetworkClient builds the client on
        // the next steps.
        NetworkHttpClient.setDebug(true);
        NetworkHttpClient.setMaxConnections(20);

        NetworkConfig.setClient(getNetworkClient());

        // A fresh session replaces any earlier one, with the app id as its nickname and no user
        // id, so checkInitialized fails until a user id is set on the session.
        SdkState.setSession(new UserSession());
        SdkState.getSession().setNickname(SdkState.getAppId());

        SdkUtils.saveSession(activity, SdkState.getSession());

        SdkConstants.init();
    }

    /**
     * Creates the client once, with argument 10000, on the first call; later calls return the same
     * object, and the lock keeps two threads from both creating one.
     */
    private NetworkHttpClient getNetworkClient() {
        synchronized (networkLock) {
            if (networkClient == null) {
                networkClient = NetworkHttpClient.create(10000);
            }
            return networkClient;
        }
    }

    /**
     * Reads a stored session with AppUtils.readSession and saves it through SdkUtils, then fetches
     * the config; initOnBackground runs this off the calling thread.
     */
    private static void ssoInitAndCheck(Activity activity, GarveVioCallback callback) {
        SdkUtils.saveSession(activity, AppUtils.readSession(activity));

        fetchSdkConfig(callback, activity);
    }

    /**
     * The response goes to UpgradeCheckCallback, which updates global URLs and then reports
     * success, an upgrade error or the fetch error to callback.
     */
    private static void fetchSdkConfig(GarveVioCallback callback, Activity activity) {
        ApiService.getInstance().getSdkConfig(new UpgradeCheckCallback(activity, callback));
    }

    /**
     * Returns true only when a session exists and has a user id. Otherwise, with a null callback
     * it throws IllegalStateException, and with a callback it reports code 401 through onError and
     * returns false; callers return at once on false.
     */
    private static boolean checkInitialized(GarveVioCallback callback) {
        if (SdkState.getSession() == null || SdkState.getSession().getUserId() == null) {
            Logger.d("checkInit UserId == null");
            if (callback == null) {
                throw new IllegalStateException("must be invoked after GarveVioOpenSDK.getInstance().login()");
            } else {
                callback.onError(new ResponseThrowable(401, "must be invoked after GarveVioOpenSDK.getInstance().login()").toString());
            }
            return false;
        }
        return true;
    }

    private static void initOnBackground(GarveVioCallback callback, Activity activity) {
        // Hands the restore-and-fetch to TaskExecutor's background executor so that initialize
        // returns without waiting for it.
        TaskExecutor.getBackgroundExecutor().execute(() -> ssoInitAndCheck(activity, callback));
    }

    public static GarveVioOpenSDK getInstance() {

        // Throws until initialize has succeeded at least once; an initialize that reported an
        // error leaves this field as it was.
        if (instance == null) {
            throw new IllegalStateException("GarveVioOpenSDK#getInstance() must be invoked after GarveVioOpenSDK.initialize(Context)");
        }
        synchronized (instanceLock) {
            return instance;
        }

    }

    /**
     * Manifest meta-data is read only while SdkState has no app id. APP_ID is required, and then
     * PUBLIC_KEY is required; a non-null string from setPublicKey is treated as an error message.
     * Any message goes to onError with code 1000, and null is returned without building an
     * instance. Example: APP_ID set but PUBLIC_KEY empty gives missingPublicKeyError, then
     * onError(1000, ...) and a null result. callback must be non-null on that path.
     */
    public static GarveVioOpenSDK initialize(GarveVioCallback callback, Activity activity) {

        Bundle meta = AppUtils.getMetaData(activity);

        String msg = null;
        // When an app id is already stored, for example on a second initialize, the meta-data is
        // skipped and no error is possible here.
        if (SdkState.getAppId() == null) {
            if (meta != null) {
                if (meta.containsKey("com.garvevio.APP_ID") && CheckUtils.isNotEmpty(meta.getString("com.garvevio.APP_ID"))) {
                    SdkState.setAppId(meta.getString("com.garvevio.APP_ID"));
                    if (meta.containsKey("com.garvevio.PUBLIC_KEY") && CheckUtils.isNotEmpty(meta.getString("com.garvevio.PUBLIC_KEY"))) {
                        msg = SdkState.setPublicKey(String.valueOf(meta.getString("com.garvevio.PUBLIC_KEY")));
                    } else {
                        msg = SdkConstants.missingPublicKeyError();
                    }
                } else {
                    msg = "APP_ID not defined. You must provide APP_ID in AndroidManifest.xml.\n<meta-data\n" +
                            "    android:name=\"com.garvevio.APP_ID\"\n" +
                            "    android:value=\"<Your App Id>\" />";
                }
                // The channel is applied whether or not APP_ID or PUBLIC_KEY produced an error.
                if (meta.containsKey("CHANNEL_NAME") && CheckUtils.isNotEmpty(meta.getString("CHANNEL_NAME"))) {
                    SdkState.getConfig().setChannel(meta.getString("CHANNEL_NAME"));
                }

            } else {
                msg = "Can\\'t get Application metadata";
            }
        }

        if (msg != null) {
            callback.onError(new ResponseThrowable(1000, msg).toString());
            return null;
        }

        // Built only when no error message was set; the constructor resets the session before the
        // fetch below starts.
        instance = new GarveVioOpenSDK(activity);

        // without a saved token the session is restored in the background before the config is fetched
        if (TextUtils.isEmpty(SdkUtils.getSavedToken())) {
            initOnBackground(callback, activity);
        } else {
            // With a saved token, the config fetch is started directly from this call without the
            // session restore.
            fetchSdkConfig(callback, activity);
        }
        return instance;
    }

    /**
     * Has no effect on an existing instance, because only the constructor reads signMethod.
     */
    @Deprecated
    public static void setSignMethod(String signMethod) {
        GarveVioOpenSDK.signMethod = signMethod;
    }

    /**
     * bind external user id
     *
     * @param externalUserId id of the user on your side
     */
    public void bindUserId(String externalUserId) {

        // Checks only that a session exists, not that it has a user id as checkInitialized does.
        if (SdkState.getSession() == null) {
            Logger.d("no init");
            throw new IllegalStateException("must be invoked after GarveVioOpenSDK.initialize(Context)");
        }

        ApiHelper.bindUserId(externalUserId);
    }

    public void login(GarveVioCallback callback, Activity activity) {
        login(callback, activity, false);
    }

    public void login(GarveVioCallback callback, Activity activity, boolean forceLogin) {
        // Goes through getInstance rather than this, so it always uses the LoginManager of the
        // latest instance.
        getInstance().loginManager.login(callback, activity, forceLogin);
    }

    public void logout(GarveVioCallback callback, Context context) {
        // Clears the state saved by SdkUtils, reports a fixed success JSON, then resets storeAppId
        // to 0 so openGameDetail falls back to the package name until the config is loaded again.
        if (!checkInitialized(callback)) return;
        SdkUtils.clear(context);

        if (callback != null) {
            callback.onSuccess("{\"code\":200,\"message\":\"success\"}");
        }

        SdkState.storeAppId = 0;
    }

    /**
     * checkLicense
     *
     * @param callback GarveVioCallback
     */
    public void checkLicense(final GarveVioCallback callback) {
        if (!checkInitialized(callback)) return;
        licenseChecker.check(callback);
    }

    /**
     * consume the product
     *
     * @param callback GarveVioCallback
     */
    public void consume(final GarveVioCallback callback, String productId, String purchaseToken) {
        if (!checkInitialized(callback)) return;
        // Forwards both outcomes of the consume request to callback unchanged.
        ApiService.getInstance().consume(productId, purchaseToken, new GarveVioCallback() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }
        });
    }


    /**
     * @param callback GarveVioCallback
     * @param orderId  订单号
     */
    public void getOrderInfoById(final GarveVioCallback callback, String orderId) {
        if (!checkInitialized(callback)) return;
        ApiHelper.getOrderInfo(callback, orderId);
    }

    public void latestVersionCode(final GarveVioCallback callback) {

        // Has no checkInitialized step, so it can be called before login once initialize has run.
        ApiService.getInstance().getLatestVersionCode(new GarveVioCallback() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }
        });
    }

    /**
     * purchase
     *
     * @param activity Activity
     * @param productId    String
     * @param callback PaymentCallback
     */
    public void purchase(PaymentCallback callback, Activity activity, String productId) {
        purchase(callback, activity, productId, "", "");
    }

    public void purchase(PaymentCallback callback, Activity activity, String productId, String category, String theme) {
        // Passing null makes a missing user id throw IllegalStateException instead of reaching the
        // PaymentCallback.
        if (!checkInitialized(null)) return;

        // category and theme are stored in global SdkState and are not passed to the dialog
        // directly.
        SdkState.category = category;
        SdkState.theme = theme;
        if (paymentDialog != null) {
            paymentDialog.setProductId(productId);
            paymentDialog.setCallback(callback);
            FragmentManager fragmentManager = activity.getFragmentManager();

            try {
                // Removes the dialog if it was already added, because showing an added fragment
                // again throws. If commit throws because the activity state was already saved, the
                // removal is retried with commitAllowingStateLoss.
                fragmentManager.beginTransaction().remove(paymentDialog).commit();
            } catch (IllegalStateException exception) {
                fragmentManager.beginTransaction().remove(paymentDialog).commitAllowingStateLoss();
            }
            paymentDialog.show(fragmentManager, "PaymentDialog");
        }
    }

    /**
     * close payment dialog
     */
    public void closePaymentUI() {
        // Also throws IllegalStateException when there is no user id, because it passes null to
        // checkInitialized.
        if (!checkInitialized(null)) return;
        if (paymentDialog != null) {
            paymentDialog.close();
        }
    }

    /**
     * query products
     *
     * @param callback GarveVioCallback
     */
    public void queryProducts(final GarveVioCallback callback) {
        if (!checkInitialized(callback)) return;
        // A session with no access token or past its expireTime is refreshed first; on success the
        // same method runs again with the same callback, and a refresh error goes straight to
        // callback.
        if (SdkState.getSession() == null || !SdkState.getSession().isSessionValid()) {

            ApiHelper.refreshSession(new GarveVioCallback() {
                @Override
                public void onError(String error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(String data) {
                    queryProducts(callback);
                }
            });

            return;
        }
        ApiService.getInstance().queryProducts(new GarveVioCallback() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }
        });
    }

    /**
     * @param offset   offset
     * @param callback GarveVioCallback
     */
    public void queryProducts(final GarveVioCallback callback, int offset) {
        // The default page size is 20, so offset 40 asks for up to 20 products starting at
        // position 40.
        queryProducts(callback, offset, 20);
    }

    public void queryProducts(final GarveVioCallback callback, final int offset, final int limit) {
        if (!checkInitialized(callback)) return;
        // Same refresh-then-retry pattern as queryProducts, with offset and limit captured for the
        // retry.
        if (SdkState.getSession() == null || !SdkState.getSession().isSessionValid()) {

            ApiHelper.refreshSession(new GarveVioCallback() {
                @Override
                public void onError(String error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(String data) {
                    queryProducts(callback, offset, limit);
                }
            });

            return;
        }

        ApiService.getInstance().queryProductsPage(offset, limit, new GarveVioCallback() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }
        });
    }


    /**
     * @param callback GarveVioCallback
     * @param code     product code
     */
    public void queryProductsInfo(final GarveVioCallback callback, final String code) {
        if (!checkInitialized(callback)) return;
        // Same refresh-then-retry pattern, with the product code captured for the retry.
        if (SdkState.getSession() == null || !SdkState.getSession().isSessionValid()) {

            ApiHelper.refreshSession(new GarveVioCallback() {
                @Override
                public void onError(String error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(String data) {
                    queryProductsInfo(callback, code);
                }
            });

            return;
        }

        ApiService.getInstance().queryProductsInfo(code, new GarveVioCallback() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }
        });
    }


    /**
     * @param callback GarveVioCallback
     */
    public void queryPurchases(final GarveVioCallback callback) {
        queryPurchases(callback, "", "");
    }

    public void queryPurchases(final GarveVioCallback callback, String category) {
        queryPurchases(callback, category, "");
    }

    /**
     * @param callback GarveVioCallback
     * @param theme    theme
     */
    public void queryPurchases(final GarveVioCallback callback, final String category, final String theme) {
        if (!checkInitialized(callback)) return;
        // Same refresh-then-retry pattern; the one- and two-argument overloads and both
        // restorePurchases methods all end here with empty strings for the missing values.
        if (SdkState.getSession() == null || !SdkState.getSession().isSessionValid()) {

            ApiHelper.refreshSession(new GarveVioCallback() {
                @Override
                public void onError(String error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(String data) {
                    queryPurchases(callback, category, theme);
                }
            });

            return;
        }

        ApiService.getInstance().queryPurchases(category, theme, new GarveVioCallback() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }
        });
    }

    /**
     * @param callback GarveVioCallback
     */
    public void restorePurchases(final GarveVioCallback callback) {
        // Same request as queryPurchases(callback), with empty category and theme.
        queryPurchases(callback, "", "");
    }

    /**
     * @param callback GarveVioCallback
     * @param theme    theme
     */
    public void restorePurchases(final GarveVioCallback callback, String theme) {
        queryPurchases(callback, "", theme);
    }

    /**
     * check reward
     *
     * @param callback GarveVioCallback
     */
    public void checkReward(final GarveVioCallback callback) {
        if (!checkInitialized(callback)) return;

        // Once the flag is 1, the result is built from SdkState with no network request.
        if (SdkState.bindedReward == 1) {
            callback.onSuccess(SdkState.getRewardResult());
            return;
        }

        // A response of {"data":{"type":"SUCCESS","result":{"bindedReward":1}}} sets the flag to
        // 1, so the next call takes the cached path above. Any other type, or a parse failure,
        // leaves the flag unchanged but still reports success with the current getRewardResult.
        ApiService.getInstance().checkReward(SdkState.getSession().getToken(), new GarveVioCallback() {
            @Override
            public void onError(String error) {
                Logger.d("what s3: " + error);
                callback.onError(error);
            }

            @Override
            public void onSuccess(String data) {
                Logger.d("what s1: " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    if (dataJson != null && "SUCCESS".equals(dataJson.optString("type"))) {
                        JSONObject dataResult = dataJson.optJSONObject("result");
                        if (CheckUtils.isValid(dataResult)) {
                            SdkState.bindedReward = dataResult.optInt("bindedReward");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.d("what s2: " + SdkState.bindedReward);
                callback.onSuccess(SdkState.getRewardResult());
            }
        });
    }


    /**
     * open the app detail page in GarveVio
     */
    public void openGameDetail(Activity activity) {
        String id;
        // storeAppId comes from the config response. Values above 10 are used as the id (for
        // example 12345 gives "12345"); 0, set when the config is missing or after logout, falls
        // back to the package name.
        if (SdkState.storeAppId > 10) {
            id = "" + SdkState.storeAppId;
        } else {
            id = activity.getPackageName();
        }
        String urlQooStore = "qoohelper://app?id=" + id;
        Intent newIntent = new Intent();
        // The action is built from SdkConstants.garveVioPackage, so only an app that handles that
        // action can open the URI.
        newIntent.setAction(SdkConstants.garveVioPackage + ".action.VIEW");
        newIntent.setData(Uri.parse(urlQooStore));
        try {
            activity.startActivity(newIntent);
        } catch (Exception e) {
            String webUrl = SdkState.getStoreUrl() + id;
            Logger.d("no GarveVio Installed, webUrl = " + webUrl);
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(webUrl)));
        }
    }

}
