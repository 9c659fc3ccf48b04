/*
 * Request to blame a room or a target chatter, with a code and text.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SC_BLAME_CHAT_ROOM_REQ extends BaseTcpRequest {
    public String room_id;
    public String chatter_id;
    public String blame_code;
    public String blame_text;
    public String target_chatter_id;
}
