/*
 * Reply to a peer-to-peer talk message, echoing the sender's ids, the recipient and the text.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_TALK_ACK extends BaseTcpResponse {
    public String from_peer_id;
    public String to_peer_id;
    public String from_room_id;
    public String from_chatter_id;
    public String msg;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    /**
     * True only when opcode is peer_is_offline, so a caller can tell an offline recipient apart
     * from other cases where isSuccess is false.
     */
    public boolean isOffline() {
        return OpCode.peer_is_offline.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok,
        peer_is_offline
    }
}
