/*
 * Runs one Robolectric test that plays a game's sequence of SDK calls against a local HTTP API
 * server and a store app session that the test installs. It seeds two products and a signed-in
 * store user, and points the SDK at the server through a system property. It also gives the test
 * activity's package metadata with an app id, a fresh RSA public key and a channel. Each callback
 * prints its outcome and then starts the next call, so initialize, login, queryProducts,
 * queryPurchases, checkReward and checkLicense run one after another. The test thread pumps the
 * main looper until the last callback sets the done flag, then stops the server.
 */
package com.garvevio.opensdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.garvevio.opensdk.GarveVioOpenSDK;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.stub.ApiServer;
import com.garvevio.stub.StoreApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * A game's use of the SDK, against the API server and store app stand-ins:
 * mvn -B test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Set by the final callback and polled by the test thread; volatile makes that write visible
     * to the loop even if the callback runs on another thread.
     */
    private volatile boolean done;

    /** Prints a call's result, then makes the next call. */
    private GarveVioCallback print(String call, Runnable next) {
        // Both outcomes run next, so a failed call is printed and the chain still reaches the
        // final step that sets done.
        return new GarveVioCallback() {
            @Override
            public void onSuccess(String data) {
                System.out.println(call + ": " + data);
                next.run();
            }

            @Override
            public void onError(String error) {
                System.out.println(call + " failed: " + error);
                next.run();
            }
        };
    }

    @Test
    public void play() throws Exception {
        ApiServer server = new ApiServer();
        server.addProduct("gem_100", "100 Gems", "0.99");
        server.addProduct("gem_500", "500 Gems", "3.99");
        // The token comes from the server's addUser, so the store session's token is one the
        // server can exchange at sign-in.
        StoreApp.install(100, "player-1", server.addUser("player-1", "Player One"), "Player One");
        // Set before initialize so the SDK's requests reach this server's random local port.
        System.setProperty("garvevio.api_url", server.url());

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Bundle meta = new Bundle();
        meta.putString("com.garvevio.APP_ID", "example-game");
        // Only the public half is kept, as Base64 of its encoded form; the private key is dropped.
        meta.putString("com.garvevio.PUBLIC_KEY", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        meta.putString("CHANNEL_NAME", "example");
        // Written through the shadow package manager into this package's ApplicationInfo, where
        // Android apps read meta-data.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = meta;

        GarveVioOpenSDK.initialize(print("initialize", () -> {
            GarveVioOpenSDK sdk = GarveVioOpenSDK.getInstance();
            sdk.login(print("login", () ->
                    sdk.queryProducts(print("queryProducts", () ->
                            sdk.queryPurchases(print("queryPurchases", () ->
                                    sdk.checkReward(print("checkReward", () ->
                                            sdk.checkLicense(print("checkLicense", () -> done = true))))))))), game);
        }), game);
        // Idling runs callbacks posted to the main looper; the short sleep gives the server and
        // other threads time between passes.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
    }
}
