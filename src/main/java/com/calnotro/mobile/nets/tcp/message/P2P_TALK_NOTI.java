/*
 * Notification delivering a peer-to-peer talk message with the sender's peer, room and chatter
 * ids.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_TALK_NOTI extends BaseTcpNotification {
    public String from_peer_id;
    public String to_peer_id;
    public String from_room_id;
    public String from_chatter_id;

    public String msg;
}
