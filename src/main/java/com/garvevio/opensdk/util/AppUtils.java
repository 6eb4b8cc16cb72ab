/*
 * Reads app information from the package manager and the store app: the manifest meta-data bundle,
 * and the store's signed-in user through its session content provider.
 */
package com.garvevio.opensdk.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garvevio.opensdk.UserSession;

public final class AppUtils {

    private AppUtils() {
    }

    public static Bundle getMetaData(Activity activity) {
        try {
            // Null both when the package is not found and when the manifest has no meta-data.
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The user signed in to the store app, or null when there is no store app or no such user.
     */
    public static UserSession readSession(Activity activity) {
        Uri uri = Uri.parse("content://" + SdkConstants.garveVioPackage + ".session");
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            // Only the first row is read. A missing provider gives a null cursor and an empty one
            // gives no row; both return null.
            if (cursor == null || !cursor.moveToFirst()) return null;
            UserSession session = new UserSession();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. Only
            // user id, token and nickname are filled here; access token and expiry stay unset.
            session.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
            session.setToken(cursor.getString(cursor.getColumnIndexOrThrow("token")));
            session.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
            return session;
        }
    }
}
