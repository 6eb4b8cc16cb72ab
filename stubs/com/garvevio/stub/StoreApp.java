/*
 * Registers com.garvevio.app with the given version in Robolectric's package manager and a
 * provider at com.garvevio.app.session. Whatever its arguments, the provider's query returns at
 * most one row of user_id, token and nickname, and its writes change nothing.
 */
package com.garvevio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the GarveVio store app on the phone: the package com.garvevio.app in Robolectric's
 * package manager and its provider of the signed-in user. It is not the real app.
 */
public final class StoreApp {

    private StoreApp() {
    }

    /** A null userId means nobody is signed in. */
    public static void install(int versionCode, String userId, String token, String nickname) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.garvevio.app";
        info.setLongVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        SessionProvider.row = userId == null ? null : new Object[] {userId, token, nickname};
        Robolectric.setupContentProvider(SessionProvider.class, "com.garvevio.app.session");
    }

    public static class SessionProvider extends ContentProvider {

        static Object[] row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"user_id", "token", "nickname"});
            if (row != null) cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
