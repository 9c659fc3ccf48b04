/*
 * Reply to adding a contact, returning the contact list as a JSON array and the contact id.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class SB_ISSUE_MY_NEW_CONTACT_ACK extends BaseTcpResponse {
    public JSONArray my_contact_list;
    public String contact_id;

    @Override
    public boolean isSuccess() {
        // An id_exist opcode makes this false; only ok succeeds.
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok,
        id_exist
    }
}
