/*
 * Request to try downloading a named file from an uploader given by peer, chatter and room ids.
 * Unlike the matching notification, it carries no downloader peer id.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_TRY_DOWNLOAD_FILE_REQ extends BaseTcpRequest {
    public String downloader_chatter_id;

    public String uploader_peer_id;
    public String uploader_chatter_id;
    public String uploader_room_id;
    public String file_name;
}
