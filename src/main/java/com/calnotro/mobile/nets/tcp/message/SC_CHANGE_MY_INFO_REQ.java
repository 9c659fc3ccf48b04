/*
 * Request to apply a JSON change list for a chatter in a room.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

public class SC_CHANGE_MY_INFO_REQ extends BaseTcpRequest {
    public String room_id;
    public String chatter_id;
    public JSONObject change_list;
}
