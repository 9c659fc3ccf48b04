/*
 * Reply to a start-upload request, echoing the peer id.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_START_UPLOAD_FILE_ACK extends BaseTcpResponse {
    public String peer_id;

    @Override
    public boolean isSuccess() {
        // Both ok and duplicate_file_name count as success, matched case-insensitively, so reusing
        // a file name is not reported as a failure; a null opcode gives false.
        return OpCode.ok.toString().equalsIgnoreCase(opcode) ||
                OpCode.duplicate_file_name.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok,
        duplicate_file_name
    }
}
