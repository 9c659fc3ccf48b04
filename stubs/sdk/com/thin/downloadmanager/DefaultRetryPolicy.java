// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DefaultRetryPolicy: a 5 second timeout,
// tried again once with the timeout doubled.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {

    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_MAX_RETRIES = 1;
    private static final float DEFAULT_BACKOFF_MULT = 1f;

    private int mCurrentTimeoutMs = DEFAULT_TIMEOUT_MS;
    private int mCurrentRetryCount;

    public DefaultRetryPolicy() {
    }

    int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Counts one more try and lengthens the timeout; false once the tries are used up.
     */
    boolean retry() {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * DEFAULT_BACKOFF_MULT);
        return mCurrentRetryCount <= DEFAULT_MAX_RETRIES;
    }
}
