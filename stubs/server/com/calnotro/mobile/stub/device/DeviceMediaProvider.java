// Stand-in for the device's media store (Android's media provider behind MediaStore.Images and
// MediaStore.Video), which the Robolectric host doesn't have: serves the pictures and videos a run
// gives it, for the app's galleries (ImageGalleryView, VideoGalleryView).
package com.calnotro.mobile.stub.device;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The media live in an in-memory database: tables images (_id, _data, date_added) and video (_id,
 * _data, _display_name, date_added) with MediaStore's column names. The query's projection,
 * selection and order are the caller's own. Other media (audio) are not held: those queries get
 * no cursor, as without a provider.
 */
public class DeviceMediaProvider extends DeviceProvider {
    private static final int IMAGES = 1;
    private static final int VIDEO = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEO);
    }

    public DeviceMediaProvider() {
        super("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER)",
                "CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, date_added INTEGER)");
    }

    /** Registers a new, empty media store with Robolectric's content resolver and returns it. */
    public static DeviceMediaProvider install() {
        return Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds a picture file, as taken now; returns its id. */
    public long add(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        return mDb.insert("images", null, values);
    }

    /** Adds a video file, as recorded now, under its file name; returns its id. */
    public long addVideo(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        return mDb.insert("video", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match != IMAGES && match != VIDEO) {
            return null;
        }
        return mDb.query(match == IMAGES ? "images" : "video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        return match == IMAGES ? "vnd.android.cursor.dir/image" : match == VIDEO ? "vnd.android.cursor.dir/video" : null;
    }
}
