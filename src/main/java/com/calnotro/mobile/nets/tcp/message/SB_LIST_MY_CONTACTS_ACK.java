/*
 * Reply holding the caller's contacts as a JSON array. It succeeds only when opcode is ok, in any
 * case.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class SB_LIST_MY_CONTACTS_ACK extends BaseTcpResponse {
    public JSONArray my_contact_list;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok
    }
}
