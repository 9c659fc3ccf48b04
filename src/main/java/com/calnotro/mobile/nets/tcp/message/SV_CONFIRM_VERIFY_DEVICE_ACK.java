/*
 * Device-confirmation reply with mid; only opcode ok counts as success, so match_try_login_again
 * reads as failure.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_CONFIRM_VERIFY_DEVICE_ACK extends BaseTcpResponse {
    private enum OpCode {
        ok,
        match_try_login_again,
        not_match
    }

    public String mid;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }
}
