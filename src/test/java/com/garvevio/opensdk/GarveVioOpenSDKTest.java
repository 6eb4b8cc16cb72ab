/*
 * Robolectric tests drive the SDK against a stub API server and a stub store app. Each test starts
 * with a fresh server holding two products and a store user u1, and points the SDK at it through
 * the garvevio.api_url property. It also sets manifest meta-data on a fresh Activity. Calls report
 * to a Result that records the last callback, and await idles the main looper until a reply
 * arrives, so replies posted to the main thread get delivered. Most tests log in first, then check
 * one feature's reply or its effect on the server, the session or the UI.
 */
package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.util.SdkConstants;
import com.garvevio.opensdk.util.SdkState;
import com.garvevio.stub.ApiServer;
import com.garvevio.stub.StoreApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GarveVioOpenSDKTest {

    private static final String SUCCESS = "{\"code\":200,\"message\":\"success\"}";
    private static String publicKey;
    private ApiServer server;
    private Activity activity;
    private GarveVioOpenSDK sdk;

    /**
     * An SDK call that reports to the given Result; it may throw, so assertions can run inside it.
     */
    interface Call {
        void run(Result result) throws Exception;
    }

    /** Records what an SDK call reports. */
    static class Result implements GarveVioCallback, PaymentCallback {
        /**
         * Last report, prefixed with error for onError and set to cancel for onCancel. It is
         * volatile so a write from another thread reaches the polling loop.
         */
        volatile String reply;

        public void onSuccess(String data) {
            reply = data;
        }

        public void onComplete(String data) {
            reply = data;
        }

        public void onError(String error) {
            reply = "error " + error;
        }

        public void onCancel() {
            reply = "cancel";
        }
    }

    @Before
    public void setUp() throws Exception {
        // One RSA key pair for the whole run; only its public half is kept, for the manifest
        // meta-data.
        if (publicKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        }
        server = new ApiServer();
        server.addProduct("gem_100", "100 Gems", "0.99");
        server.addProduct("gem_500", "500 Gems", "3.99");
        // The store stub gets u1, also registered on the server, as its signed-in user, so login
        // finds a store user.
        StoreApp.install(100, "u1", server.addUser("u1", "Player One"), "Player One");
        // Read by SdkConstants.init, which puts this server first in the API url list.
        System.setProperty("garvevio.api_url", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SdkState is static and outlives each test, so the app id and the cached reward are reset
        // here.
        SdkState.setAppId(null);
        SdkState.bindedReward = 0;
        meta("app-1", publicKey);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Replaces the manifest meta-data the SDK reads: app id, public key and channel name.
     */
    private void meta(String appId, String key) {
        Bundle meta = new Bundle();
        meta.putString("com.garvevio.APP_ID", appId);
        meta.putString("com.garvevio.PUBLIC_KEY", key);
        meta.putString("CHANNEL_NAME", "channel-1");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, each idling the main looper so posted
        // callbacks run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Makes the call and waits for what it reports. */
    private static String call(Call call) throws Exception {
        Result result = new Result();
        call.run(result);
        await(() -> result.reply != null);
        return result.reply;
    }

    /**
     * data and list parse a successful reply and throw on an error reply, whose "error " prefix is
     * not JSON.
     */
    private static JSONObject data(Call call) throws Exception {
        return new JSONObject(call(call)).getJSONObject("data");
    }

    private static JSONArray list(Call call) throws Exception {
        return new JSONObject(call(call)).getJSONArray("data");
    }

    private void login() throws Exception {
        sdk = GarveVioOpenSDK.initialize(new Result(), activity);
        assertTrue(call(result -> sdk.login(result, activity)).startsWith("{\"code\":200"));
    }

    private static WebView paymentPage() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so the shown dialog has created its WebView.
        return (WebView) PaymentDialog.getInstance().getView();
    }

    @Test
    public void initializeFetchesConfigAndRestoresStoreUser() throws Exception {
        // Set as the stub server's fallback url. After the second initialize, apiUrls must hold
        // the server url followed by this one.
        server.fallbackUrl = "http://localhost:1/";
        assertEquals(SUCCESS, call(result -> assertTrue(GarveVioOpenSDK.initialize(result, activity) != null)));
        assertEquals("u1", SdkState.getSession().getUserId());
        assertEquals(12345, SdkState.storeAppId);
        assertEquals(server.url() + "app/", SdkState.getStoreUrl());
        assertEquals(server.url() + "pay", SdkConstants.paymentUrl);
        assertEquals(server.url() + "sso/token", SdkConstants.ssoUrl);
        assertEquals("channel-1", SdkState.getConfig().getParams().get("channel"));
        GarveVioOpenSDK.initialize(new Result(), activity);
        assertEquals(List.of(server.url(), "http://localhost:1/"), SdkConstants.apiUrls);
    }

    @Test
    public void initializeReportsMetaDataErrors() throws Exception {
        // Each case gives an app id, a public key and the expected start of the message; all three
        // must yield a null SDK and error code 1000.
        String[][] cases = {{null, publicKey, "APP_ID not defined"}, {"app-1", null, "PUBLIC_KEY not defined"},
                {"app-1", "bm90IGEga2V5", "PUBLIC_KEY is not a valid RSA public key"}};
        for (String[] metaCase : cases) {
            SdkState.setAppId(null);
            meta(metaCase[0], metaCase[1]);
            String reply = call(result -> assertNull(GarveVioOpenSDK.initialize(result, activity)));
            assertTrue(reply, reply.startsWith("error {\"code\":1000,\"message\":\"" + metaCase[2]));
        }
    }

    @Test
    public void initializeAsksForStoreUpgrade() throws Exception {
        // With minStoreVersion 101, initialize must show a non-cancelable upgrade dialog. Its
        // positive button opens the server's update url, and initialize reports code 1000.
        server.minStoreVersion = 101;
        String reply = call(result -> {
            GarveVioOpenSDK.initialize(result, activity);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        assertTrue(reply.startsWith("error {\"code\":1000"));
        assertEquals(server.url() + "update", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void loginWaitsForConfigAndNeedsStoreUser() throws Exception {
        sdk = GarveVioOpenSDK.initialize(new Result(), activity);
        // login follows initialize without waiting, so it must be held until the config loads.
        JSONObject user = data(result -> sdk.login(result, activity));
        assertEquals("u1", user.getString("user_id"));
        assertEquals("Player One", user.getString("nickname"));
        assertEquals(SdkState.getSession().getAccessToken(), user.getString("token"));
        // A store app without a user makes a forced login fail with 401 and a toast.
        StoreApp.install(100, null, null, null);
        assertTrue(call(result -> sdk.login(result, activity, true)).startsWith("error {\"code\":401,\"message\":\"Login failed"));
        assertEquals(activity.getString(R.string.toast_login_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutForgetsUser() throws Exception {
        login();
        assertEquals(SUCCESS, call(result -> sdk.logout(result, activity)));
        assertNull(SdkUtils.getSavedToken());
        // Products need a signed-in user, so after logout the query is refused with 401.
        assertTrue(call(sdk::queryProducts).startsWith("error {\"code\":401"));
    }

    @Test
    public void bindUserIdReachesServer() throws Exception {
        login();
        sdk.bindUserId("ext-1");
        // bindUserId has no callback, so the test polls what the stub server recorded.
        await(() -> "ext-1".equals(server.bound.get("u1")));
    }

    @Test
    public void callsBeforeLoginAreRefused() throws Exception {
        // No store user, so initialize succeeds but nothing logs in.
        StoreApp.install(100, null, null, null);
        call(result -> sdk = GarveVioOpenSDK.initialize(result, activity));
        assertTrue(call(result -> sdk.logout(result, activity)).startsWith("error {\"code\":401"));
        assertTrue(call(sdk::checkLicense).startsWith("error {\"code\":401"));
        // purchase and closePaymentUI refuse by throwing instead of calling back.
        assertThrows(IllegalStateException.class, () -> sdk.purchase(new Result(), activity, "gem_100"));
        assertThrows(IllegalStateException.class, sdk::closePaymentUI);
    }

    @Test
    public void queryProductsGivesAllOrAPage() throws Exception {
        login();
        assertEquals(2, list(sdk::queryProducts).length());
        // A query with 1 starts at gem_500, the second product added in setUp.
        assertEquals("gem_500", list(result -> sdk.queryProducts(result, 1)).getJSONObject(0).getString("code"));
        assertEquals("100 Gems", data(result -> sdk.queryProductsInfo(result, "gem_100")).getString("name"));
    }

    @Test
    public void purchasesListPaidOnesAndConsumeRemovesThem() throws Exception {
        login();
        // Three orders: a paid gem_100 with gems and spring, a paid gem_500 with coins and winter,
        // and an unpaid gem_500 with gems and spring. Only the two paid ones are listed.
        String gems = server.addOrder("u1", "gem_100", "gems", "spring");
        server.pay(gems);
        server.pay(server.addOrder("u1", "gem_500", "coins", "winter"));
        server.addOrder("u1", "gem_500", "gems", "spring");
        assertEquals(2, list(sdk::queryPurchases).length());
        JSONObject purchase = list(result -> sdk.queryPurchases(result, "gems")).getJSONObject(0);
        assertEquals(gems, purchase.getString("order_id"));
        // restorePurchases with winter matches the only order made with winter.
        assertEquals("gem_500", list(result -> sdk.restorePurchases(result, "winter")).getJSONObject(0).getString("product_id"));
        // Consuming the gem_100 purchase by its token removes it from the gems list.
        call(result -> sdk.consume(result, "gem_100", purchase.optString("purchase_token")));
        assertEquals(0, list(result -> sdk.queryPurchases(result, "gems")).length());
    }

    @Test
    public void orderInfoGivesStatus() throws Exception {
        login();
        String orderId = server.addOrder("u1", "gem_100", "", "");
        assertEquals("unpaid", data(result -> sdk.getOrderInfoById(result, orderId)).getString("status"));
        server.pay(orderId);
        assertEquals("paid", data(result -> sdk.getOrderInfoById(result, orderId)).getString("status"));
    }

    @Test
    public void latestVersionCodeComesFromServer() throws Exception {
        server.latestVersion = 7;
        login();
        assertEquals(7, data(sdk::latestVersionCode).getInt("version_code"));
    }

    @Test
    public void rewardIsCachedOnceGiven() throws Exception {
        login();
        server.rewards.put("u1", 1);
        assertEquals(1, data(sdk::checkReward).getInt("bindedReward"));
        server.rewards.put("u1", 0);
        Result cached = new Result();
        // No await: the cached result arrives at once from SdkState, not from the server, which
        // now holds 0.
        sdk.checkReward(cached);
        assertEquals(SdkState.getRewardResult(), cached.reply);
    }

    @Test
    public void openGameDetailOpensStorePage() throws Exception {
        login();
        sdk.openGameDetail(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.garvevio.app.action.VIEW", intent.getAction());
        // The store page link carries storeAppId 12345 from the server config.
        assertEquals("qoohelper://app?id=12345", intent.getDataString());
    }

    @Test
    public void expiredSessionIsRefreshedAndUnknownItemsGive404() throws Exception {
        login();
        // A null access token makes the session invalid, so the query refreshes first.
        SdkState.getSession().setAccessToken(null);
        assertEquals(2, list(sdk::queryProducts).length());
        assertTrue(SdkState.getSession().isSessionValid());
        String token = SdkState.getSession().getAccessToken();
        // An expiry one second in the past forces a second refresh, which must yield a new token.
        SdkState.getSession().setExpireTime(System.currentTimeMillis() / 1000 - 1);
        list(sdk::queryProducts);
        assertFalse(token.equals(SdkState.getSession().getAccessToken()));
        // An unknown product, purchase token or order id each gives 404.
        List<Call> calls = List.of(result -> sdk.queryProductsInfo(result, "nothing"),
                result -> sdk.consume(result, "gem_100", "nothing"), result -> sdk.getOrderInfoById(result, "nothing"));
        for (Call unknown : calls) {
            assertTrue(call(unknown).startsWith("error {\"code\":404"));
        }
    }

    @Test
    public void purchaseShowsPaymentPageUntilClosed() throws Exception {
        login();
        String reply = call(result -> {
            sdk.purchase(result, activity, "gem_100", "gems", "spring");
            WebView webView = paymentPage();
            assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + activity.getString(R.string.webview_useragent_suffix)));
            // The page url carries app id, product, access token, category and theme, in that
            // order.
            assertEquals(server.url() + "pay?app_id=app-1&product_id=gem_100&access_token=" + SdkState.getSession().getAccessToken()
                    + "&category=gems&theme=spring", shadowOf(webView).getLastLoadedUrl());
            // Closing without a result reports cancel.
            sdk.closePaymentUI();
        });
        assertEquals("cancel", reply);
        // The same dialog instance is reused for the next purchase, with the new product.
        sdk.purchase(new Result(), activity, "gem_500");
        assertTrue(shadowOf(paymentPage()).getLastLoadedUrl().contains("product_id=gem_500"));
        sdk.closePaymentUI();
    }

    @Test
    public void paymentPageReportsResult() throws Exception {
        login();
        String[][] cases = {{"garvevio://payment?status=success&data=paid-1", "paid-1"},
                {"garvevio://payment?status=failed&message=declined", "error declined"}};
        for (String[] page : cases) {
            assertEquals(page[1], call(result -> {
                sdk.purchase(result, activity, "gem_100");
                WebView webView = paymentPage();
                // The client must consume the result url instead of loading it.
                assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page[0]));
            }));
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog is removed once it has reported a result.
            assertFalse(PaymentDialog.getInstance().isAdded());
        }
    }

    @Test
    public void licenceCheckReportsRefusal() throws Exception {
        login();
        // The stub grants no licence here, and its status becomes the 403 message.
        assertEquals("error {\"code\":403,\"message\":\"NOT_LICENSED\"}", call(sdk::checkLicense));
    }
}
