/*
 * Stand-in for the Clover device's account and sign-in providers (content://com.clover.merchants and
 * content://com.clover.app.auth, read by CloverAccount and CloverAuth), not Clover code: it lists the
 * merchant's one account (none while a test sets none) and signs in with the token, merchant id and
 * REST base URL of these stand-ins.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

public class AccountProvider extends ContentProvider {
    /** A device without a Clover account: set only by a test's own call, and cleared by it. */
    public static boolean none;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"account_name"});
        try {
            if (!none) cursor.addRow(new Object[] {CloverStubs.account().name});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"auth".equals(method)) return null;
        Bundle b = new Bundle();
        b.putString("authtoken", CloverStubs.token);
        b.putString("base_url", CloverStubs.baseUrl);
        b.putString("merchant_id", CloverStubs.data.optJSONObject("merchant").optString("id"));
        return b;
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
