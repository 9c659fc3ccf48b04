/*
 * Reply carrying the caller's own profile fields, with pn kept as a JSON object. Success requires
 * opcode ok, ignoring case.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

public class SB_GET_MY_PROFILE_ACK extends BaseTcpResponse {
    public JSONObject pn;
    public String sex;
    public int age;
    public String occupation;
    public String nick_name;
    public String mid;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok
    }
}
