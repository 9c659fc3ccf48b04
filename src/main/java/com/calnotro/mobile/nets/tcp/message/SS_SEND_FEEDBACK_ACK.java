/*
 * Feedback reply treated as successful only when the opcode reads thanks, in any letter case.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SS_SEND_FEEDBACK_ACK extends BaseTcpResponse {
    private enum OpCode {
        thanks,
    }

    @Override
    public boolean isSuccess() {
        return OpCode.thanks.toString().equalsIgnoreCase(opcode);
    }
}
