/*
 * Notification that a downloader tried to fetch an uploader's file. It carries the ids of both
 * sides, the file name and the attempt time as a long.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_TRY_DOWNLOAD_FILE_NOTI extends BaseTcpNotification {
    public String downloader_peer_id;
    public String downloader_chatter_id;

    public String uploader_peer_id;
    public String uploader_chatter_id;
    public String uploader_room_id;
    public String file_name;
    public long try_download_time;
}
