// Stand-in for ThinDownloadManager's com.thin.downloadmanager.ThinDownloadManager: downloads each
// request over HttpURLConnection on background threads and reports to its listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    private static final int ERROR_HTTP_DATA_ERROR = 1004;
    private static final int ERROR_DOWNLOAD_CANCELLED = 1008;
    private static final int ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES = 1009;

    private final PriorityBlockingQueue<DownloadRequest> mQueue = new PriorityBlockingQueue<DownloadRequest>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger mLastId = new AtomicInteger();
    private final Thread[] mDispatchers;
    private volatile boolean mReleased;

    public ThinDownloadManager() {
        mDispatchers = new Thread[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < mDispatchers.length; i++) {
            mDispatchers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    dispatch();
                }
            }, "ThinDownloadManager-" + i);
            mDispatchers[i].setDaemon(true);
            mDispatchers[i].start();
        }
    }

    /**
     * Queues the request and returns its download id, the one the listener is told.
     */
    public int add(DownloadRequest request) {
        request.downloadId = mLastId.incrementAndGet();
        mQueue.add(request);
        return request.downloadId;
    }

    /**
     * Drops what is queued, stops what is running and ends the background threads.
     */
    public void release() {
        mReleased = true;
        mQueue.clear();
        for (Thread dispatcher : mDispatchers) {
            dispatcher.interrupt();
        }
    }

    private void dispatch() {
        while (!mReleased) {
            try {
                download(mQueue.take());
            } catch (InterruptedException e) {
                // release() ends the loop
            }
        }
    }

    private void download(DownloadRequest request) {
        DefaultRetryPolicy retryPolicy = request.getRetryPolicy();
        while (true) {
            try {
                transfer(request, retryPolicy.getCurrentTimeout());
                return;
            } catch (SocketTimeoutException e) {
                if (!retryPolicy.retry()) {
                    postFailed(request, ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES, "Connection timed out after retries");
                    return;
                }
            } catch (IOException e) {
                postFailed(request, ERROR_HTTP_DATA_ERROR, e.toString());
                return;
            }
        }
    }

    private void transfer(DownloadRequest request, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            int responseCode = conn.getResponseCode();
            // Any final code but 200 is reported with the HTTP code itself as errorCode; the real
            // manager reports such codes under its own unhandled-HTTP-code error constant.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                postFailed(request, responseCode, "Unhandled HTTP response: " + responseCode);
                return;
            }

            long totalBytes = conn.getContentLengthLong();
            long downloadedBytes = 0;
            int lastProgress = -1;
            File file = new File(request.getDestinationURI().getPath());
            boolean complete = false;
            InputStream in = conn.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (mReleased) {
                        postFailed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                        return;
                    }
                    out.write(buffer, 0, read);
                    downloadedBytes += read;
                    if (totalBytes > 0 && downloadedBytes * 100 / totalBytes != lastProgress) {
                        lastProgress = (int) (downloadedBytes * 100 / totalBytes);
                        postProgress(request, totalBytes, downloadedBytes, lastProgress);
                    }
                }
                complete = totalBytes < 0 || downloadedBytes == totalBytes;
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                // A partial file is not left behind.
                if (!complete) {
                    file.delete();
                }
            }

            if (complete) {
                postComplete(request);
            } else {
                postFailed(request, ERROR_HTTP_DATA_ERROR, "Received " + downloadedBytes + " of " + totalBytes + " bytes");
            }
        } finally {
            conn.disconnect();
        }
    }

    private void postComplete(final DownloadRequest request) {
        final DownloadStatusListener listener = request.getDownloadListener();
        if (listener == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadComplete(request.downloadId);
            }
        });
    }

    private void postFailed(final DownloadRequest request, final int errorCode, final String errorMessage) {
        final DownloadStatusListener listener = request.getDownloadListener();
        if (listener == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed(request.downloadId, errorCode, errorMessage);
            }
        });
    }

    private void postProgress(final DownloadRequest request, final long totalBytes, final long downloadedBytes,
            final int progress) {
        final DownloadStatusListener listener = request.getDownloadListener();
        if (listener == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(request.downloadId, totalBytes, downloadedBytes, progress);
            }
        });
    }
}
