/*
 * Null-safe checks: text counts as present only when non-null and non-empty, and JSON only when it
 * has at least one key.
 */
package com.garvevio.opensdk.util;

import org.json.JSONObject;

public final class CheckUtils {

    private CheckUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isValid(JSONObject json) {
        return json != null && json.length() > 0;
    }
}
