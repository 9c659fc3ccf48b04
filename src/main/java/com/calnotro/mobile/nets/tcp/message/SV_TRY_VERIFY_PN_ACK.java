/*
 * Phone-verification reply with ipn and debug_sms, where any of three opcodes counts as success.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_TRY_VERIFY_PN_ACK extends BaseTcpResponse {

    /**
     * Public, so code outside this class can compare opcode with these names.
     */
    public enum OpCode {
        server_sent_sms,
        already_sent,
        sent_auth_code_next_to_confirm_verify_device
    }

    public String ipn;
    public String debug_sms;

    @Override
    public boolean isSuccess() {
        return OpCode.server_sent_sms.toString().equalsIgnoreCase(opcode)
                || OpCode.already_sent.toString().equalsIgnoreCase(opcode)
                || OpCode.sent_auth_code_next_to_confirm_verify_device.toString().equalsIgnoreCase(opcode);
    }
}
