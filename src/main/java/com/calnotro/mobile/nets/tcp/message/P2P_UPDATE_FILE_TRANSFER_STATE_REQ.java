/*
 * Request to change transfer state within a room. A single new_state string goes with both the
 * upload and the download file names.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_UPDATE_FILE_TRANSFER_STATE_REQ extends BaseTcpRequest {
    public String room_id;
    public String chatter_id;
    public String peer_id;

    public String upload_file_name;
    public String new_state;
    public String download_file_name;
    public int need_push;
}
