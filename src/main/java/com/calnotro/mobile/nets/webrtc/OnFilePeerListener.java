/*
 * Callbacks a FilePeer uses to report disconnection and upload or download outcomes to its owner,
 * which FilePeerManager uses to drop peers and report finished downloads.
 */
package com.calnotro.mobile.nets.webrtc;

public interface OnFilePeerListener {

    public void onDisconnect(FilePeer file, boolean isForce);

    public void onUploadCompleted(FilePeer file);

    public void onUploadError(FilePeer file, String message);

    public void onDownloadBegin(FilePeer file);

    public void onDownloadCompleted(FilePeer file);

    public void onDownloadCancel(FilePeer file);

    public void onDownloadError(FilePeer file, String message);
}
