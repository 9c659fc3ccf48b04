// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DownloadStatusListener: told on the main
// thread how a download goes.
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
