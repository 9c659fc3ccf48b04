/*
 * Email-verification reply that succeeds only when opcode equals sent_auth_email, ignoring case.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_TRY_VERIFY_EMAIL_ACK extends BaseTcpResponse {
    private enum OpCode {
        sent_auth_email
    }

    @Override
    public boolean isSuccess() {
        return OpCode.sent_auth_email.toString().equalsIgnoreCase(opcode);
    }
}
