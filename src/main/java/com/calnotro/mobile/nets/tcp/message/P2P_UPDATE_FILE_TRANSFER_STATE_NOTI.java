/*
 * Notification of new states for an upload file and a download file, each given as a name and a
 * state string.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_UPDATE_FILE_TRANSFER_STATE_NOTI extends BaseTcpNotification {
    public String upload_file_name;
    public String upload_file_new_state;
    public String download_file_name;
    public String download_file_new_state;
}
