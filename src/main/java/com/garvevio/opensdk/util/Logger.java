/*
 * Writes debug messages to Logcat under the tag GarveVioOpenSDK.
 */
package com.garvevio.opensdk.util;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String msg) {
        Log.d("GarveVioOpenSDK", msg);
    }
}
