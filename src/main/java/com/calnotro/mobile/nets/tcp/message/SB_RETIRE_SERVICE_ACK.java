/*
 * Reply to leaving the service; retire_failed, like any opcode other than ok, makes isSuccess
 * false.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_RETIRE_SERVICE_ACK extends BaseTcpResponse {
    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok,
        retire_failed
    }
}
