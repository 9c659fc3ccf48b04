/*
 * Phone-confirmation reply with ipn, mid and temp_session_id; only verified counts as success, so
 * time_over and mismatch read as failure.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_CONFIRM_VERIFY_PN_ACK extends BaseTcpResponse {

    public String ipn;
    public String mid;
    public String temp_session_id;
    
    private enum OpCode {
        verified,
        time_over,
        mismatch
    }

    @Override
    public boolean isSuccess() {
        return OpCode.verified.toString().equalsIgnoreCase(opcode);
    }
}
