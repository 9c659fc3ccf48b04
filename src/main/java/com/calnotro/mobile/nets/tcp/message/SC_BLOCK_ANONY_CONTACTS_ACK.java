/*
 * Reply carrying the block value as an int; success means opcode is ok.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SC_BLOCK_ANONY_CONTACTS_ACK extends BaseTcpResponse {
    public int block;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok
    }
}
