/*
 * Reply to a room blame; only ok succeeds, so you_are_not_invitee gives false. blame_code is an
 * int here but a string in the request.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SC_BLAME_CHAT_ROOM_ACK extends BaseTcpResponse {
    public String room_id;
    public String chatter_id;
    public int blame_code;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok,
        you_are_not_invitee
    }
}
