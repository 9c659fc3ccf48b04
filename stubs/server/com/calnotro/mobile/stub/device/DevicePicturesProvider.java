// Stand-in for the device's picture store (Android's media provider behind MediaStore.Images),
// which the Robolectric host doesn't have: serves the pictures a run gives it, for the app's
// gallery (ImageGalleryView).
package com.calnotro.mobile.stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The pictures live in an in-memory database: table images (_id, _data, date_added) with
 * MediaStore's column names. The query's projection, selection and order are the caller's own.
 * Other media (video, audio) are not held: those queries get no cursor, as without a provider.
 */
public class DevicePicturesProvider extends ContentProvider {
    private static final int IMAGES = 1;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
    }

    private SQLiteDatabase mDb;

    /** Registers a new, empty picture store with Robolectric's content resolver and returns it. */
    public static DevicePicturesProvider install() {
        return Robolectric.setupContentProvider(DevicePicturesProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER)");
        return true;
    }

    /** Adds a picture file, as taken now; returns its id. */
    public long add(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        return mDb.insert("images", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) != IMAGES) {
            return null;
        }
        return mDb.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == IMAGES ? "vnd.android.cursor.dir/image" : null;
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
