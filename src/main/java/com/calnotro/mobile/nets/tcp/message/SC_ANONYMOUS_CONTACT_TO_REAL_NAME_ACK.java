/*
 * Reply to a real-name invitation, returning the room's chatters as a JSON array.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK extends BaseTcpResponse {
    public JSONArray room_chatters;

    @Override
    public boolean isSuccess() {
        // Only invitation_sent_and_secret_talk_room_created succeeds, so requested_already also
        // counts as a failure.
        return OpCode.invitation_sent_and_secret_talk_room_created.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        invitation_sent_and_secret_talk_room_created,
        requested_already,
        cannot_create_secret_talk_room,
        error
    }
}
