/*
 * Reply to a room info change, echoing room, chatter and the JSON change list. Success needs
 * opcode ok, in any case.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

public class SC_CHANGE_ROOM_INFO_ACK extends BaseTcpResponse {
    public String room_id;
    public String chatter_id;
    public JSONObject change_list;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok
    }
}
