/*
 * Contact-upload reply; success means the opcode equals ok, with case ignored.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SP_UPLOAD_CONTACT_LIST_ACK extends BaseTcpResponse {
    public String op_results;

    private enum OpCode {
        ok,
        wrong_temp_session_id,
        your_nation_code_is_invalid,
        you_have_not_verified_phone_number
    }

    @Override
    public boolean isSuccess() {
        // Calling equalsIgnoreCase on the constant means a null opcode returns false instead of
        // throwing.
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }
}
