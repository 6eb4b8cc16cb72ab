package com.garvevio.opensdk.common;

/**
 * Result of an SDK call: JSON text on success, a JSON error with code and message otherwise.
 */
public interface GarveVioCallback {

    void onSuccess(String data);

    void onError(String error);
}
