/*
 * Carries an error code with its message and turns both into the JSON text that error callbacks
 * receive.
 */
package com.garvevio.opensdk.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error with a code, reported to callbacks as {"code":...,"message":"..."}.
 */
public class ResponseThrowable extends Exception {

    private final int code;

    public ResponseThrowable(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        try {
            // For example, code 403 with message NOT_LICENSED gives
            // {"code":403,"message":"NOT_LICENSED"}. A null message leaves the message key out.
            return new JSONObject().put("code", code).put("message", getMessage()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
