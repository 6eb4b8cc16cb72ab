/*
 * Runs one licence check per call: it sends a fresh nonce to the license endpoint, reads status,
 * signed_data and signature from the reply's data object, and checks the Base64 signature over the
 * UTF-8 bytes of signed_data with SdkState's public key. A pass hands the caller the whole server
 * body. A failed test or malformed reply becomes a code 403 error, while errors from the request
 * itself reach the caller unchanged.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.util.Base64;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.network.ApiService;
import com.garvevio.opensdk.util.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;

/**
 * Asks the server whether this user holds a licence. Only a LICENSED reply signed with the
 * manifest's public key over data that holds this check's nonce passes.
 */
final class LicenseChecker {

    LicenseChecker(Context context) {
    }

    void check(GarveVioCallback callback) {
        // A random 64-bit value as decimal text, new for each call, so a signed reply kept from an
        // earlier check is unlikely to contain it.
        String nonce = String.valueOf(new SecureRandom().nextLong());
        ApiService.getInstance().checkLicense(nonce, new GarveVioCallback() {
            @Override
            public void onSuccess(String data) {
                String status = "";
                try {
                    JSONObject dataJson = new JSONObject(data).getJSONObject("data");
                    status = dataJson.optString("status");
                    String signedData = dataJson.optString("signed_data");
                    if ("LICENSED".equals(status) && signedData.contains(nonce)
                            && verify(signedData, dataJson.optString("signature"))) {
                        callback.onSuccess(data);
                        return;
                    }
                } catch (JSONException e) {
                    // The 403 message is the reply's status, or the JSON parser's message when
                    // data is missing. A LICENSED status that fails the nonce or signature test is
                    // still reported with message LICENSED.
                    status = e.getMessage();
                }
                callback.onError(new ResponseThrowable(403, status).toString());
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    private static boolean verify(String signedData, String signature) {
        try {
            // SHA1withRSA only when the config names SIGN_METHOD_SHA1; any other value, null
            // included, selects SHA256withRSA.
            boolean sha1 = GarveVioOpenSDK.SIGN_METHOD_SHA1.equals(SdkState.getConfig().getSignMethod());
            Signature verifier = Signature.getInstance(sha1 ? "SHA1withRSA" : "SHA256withRSA");
            verifier.initVerify(SdkState.getPublicKey());
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
