/*
 * Multi-device auth reply carrying auth_code and time_end; success means opcode ok regardless of
 * case.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_ALLOW_MULTI_DEVICE_AUTH_ACK extends BaseTcpResponse {

    public long time_end;
    public String auth_code;

    private enum OpCode {
        ok
    }

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }
}
