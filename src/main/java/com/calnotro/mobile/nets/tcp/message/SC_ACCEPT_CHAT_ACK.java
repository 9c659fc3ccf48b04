/*
 * Reply to accepting or blocking a chat, echoing room, chatter and choice.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SC_ACCEPT_CHAT_ACK extends BaseTcpResponse {
    public String room_id;
    public String chatter_id;
    public int accept_or_block;

    @Override
    public boolean isSuccess() {
        // Only enter_ok succeeds; already_in_room, denied and the other listed codes all make this
        // false.
        return OpCode.enter_ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        enter_ok,
        already_in_room,
        room_is_not_open,
        denied,
        no_such_room,
        mismatch_chatter
    }
}
