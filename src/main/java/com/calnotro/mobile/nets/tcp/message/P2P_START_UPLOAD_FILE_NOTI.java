/*
 * Notification that a peer began an upload. It carries file details, an int start and end time,
 * and the allowed peers as a JSON array.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class P2P_START_UPLOAD_FILE_NOTI extends BaseTcpNotification {
    public String peer_id;
    public String file_name;
    public long file_size;

    public String file_info;
    public String thumbnail_image_url;
    public int start_time;
    public int end_time;

    public JSONArray allowed_peers;
}
