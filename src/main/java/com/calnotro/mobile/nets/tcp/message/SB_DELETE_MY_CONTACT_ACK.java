/*
 * Reply to a contact deletion; isSuccess holds only for opcode ok, compared without regard to
 * case.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_DELETE_MY_CONTACT_ACK extends BaseTcpResponse {
    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok
    }
}
