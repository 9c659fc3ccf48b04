/*
 * Reply to a contact lookup, carrying a nick name.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_GET_CONTACT_ACK extends BaseTcpResponse {
    public String nick_name;

    @Override
    public boolean isSuccess() {
        // Both existence answers count as success, so isSuccess only says the lookup was answered;
        // isExist tells which answer came back.
        return OpCode.id_does_not_exist_for_now.toString().equalsIgnoreCase(opcode) ||
                OpCode.id_exist_for_now.toString().equalsIgnoreCase(opcode);
    }

    public boolean isExist() {
        return OpCode.id_exist_for_now.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        id_does_not_exist_for_now,
        id_exist_for_now
    }
}
