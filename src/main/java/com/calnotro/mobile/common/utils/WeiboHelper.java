package com.calnotro.mobile.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calnotro.mobile.R;

import java.io.File;

/**
 * Shares to the Weibo app (R.string.weibo_app_package) with a plain ACTION_SEND intent.
 */
public class WeiboHelper {
    private static final String SHARE_IMAGE_KEY = "weibo_share";

    private static WeiboHelper sInstance;

    private Activity mActivity;
    private Intent mIntent;

    /**
     * Each call makes the given activity the one that shares.
     */
    public static synchronized WeiboHelper getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new WeiboHelper();
        }
        sInstance.mActivity = activity;
        return sInstance;
    }

    /**
     * Keeps the intent the activity was started with. A plain share sends no answer back, so
     * nothing more is read from it.
     */
    public void onCreate(Bundle savedInstanceState, Intent intent) {
        mIntent = intent;
    }

    public void onNewIntent(Intent intent) {
        mIntent = intent;
    }

    /**
     * True when the Weibo app is installed.
     */
    public boolean init() {
        String pkg = mActivity.getString(R.string.weibo_app_package);
        return mActivity.getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    /**
     * Hands the text, the link after it, and the bitmap when there is one, to the Weibo app. The
     * bitmap goes as a stream of a file written to the cache.
     */
    public void share(String text, String link, Bitmap bitmap) {
        String message = text;
        if (!TextUtils.isEmpty(link)) {
            message = TextUtils.isEmpty(text) ? link : text + " " + link;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(mActivity.getString(R.string.weibo_app_package));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");

        if (bitmap != null) {
            String path = BitmapUtils.saveBitmapToFileCache(mActivity, bitmap, SHARE_IMAGE_KEY);
            if (path != null) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                intent.setType("image/*");
            }
        }

        mActivity.startActivity(intent);
    }
}
