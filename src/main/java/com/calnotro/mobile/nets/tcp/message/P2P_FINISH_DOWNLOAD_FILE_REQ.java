/*
 * Request that closes out a peer-to-peer file download. It names both the downloader and the
 * uploader sides, the file, an int reason and a need_push flag.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_FINISH_DOWNLOAD_FILE_REQ extends BaseTcpRequest {
    public String downloader_peer_id;
    public String downloader_chatter_id;

    public String uploader_peer_id;
    public String uploader_chatter_id;
    public String uploader_room_id;
    public String file_name;
    public int reason;
    public int need_push;
}
