/*
 * Request sending a text message from one peer to another, with a need_push flag.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_TALK_REQ extends BaseTcpRequest {
    public String from_peer_id;
    public String to_peer_id;
    public String from_room_id;
    public String from_chatter_id;

    public String msg;
    public int need_push;
}
