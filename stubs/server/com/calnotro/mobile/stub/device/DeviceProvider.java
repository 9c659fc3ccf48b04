// Stand-in for a content provider of the device (Android's media store, address book), which the
// Robolectric host doesn't have: the part DeviceMediaProvider and DeviceContactsProvider share.
package com.calnotro.mobile.stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The rows live in an in-memory database made with the given tables, which a run fills through
 * the subclass; the app only reads them (its inserts, updates and deletes change nothing).
 */
public abstract class DeviceProvider extends ContentProvider {
    private final String[] mTables;

    protected SQLiteDatabase mDb;

    /** tables: the CREATE TABLE statements of the provider's tables. */
    protected DeviceProvider(String... tables) {
        mTables = tables;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : mTables) {
            mDb.execSQL(table);
        }
        return true;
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
