/*
 * Request to start uploading a file into a room as a given chatter, with its size, info, thumbnail
 * URL and allowed peers.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class P2P_START_UPLOAD_FILE_REQ extends BaseTcpRequest {
    public String room_id;
    public String chatter_id;
    public String file_name;
    public long file_size;

    public String file_info;
    public String thumbnail_image_url;

    public JSONArray allowed_peers;
}
