// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DownloadRequest: what to fetch, where to
// write it and whom to tell.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest implements Comparable<DownloadRequest> {

    public enum Priority {
        NORMAL, HIGH
    }

    private final Uri mUri;
    private Uri mDestinationUri;
    private Priority mPriority = Priority.NORMAL;
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy();
    private DownloadStatusListener mListener;

    int downloadId;

    /**
     * Any URI is taken here; the real request throws on a null URI or on a scheme other than http
     * or https.
     */
    public DownloadRequest(Uri uri) {
        mUri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        mDestinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        mPriority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        mListener = listener;
        return this;
    }

    Uri getUri() {
        return mUri;
    }

    Uri getDestinationURI() {
        return mDestinationUri;
    }

    DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    DownloadStatusListener getDownloadListener() {
        return mListener;
    }

    /**
     * Higher priority first, then in the order added.
     */
    @Override
    public int compareTo(DownloadRequest other) {
        if (mPriority != other.mPriority) {
            return other.mPriority.ordinal() - mPriority.ordinal();
        }
        return downloadId - other.downloadId;
    }
}
