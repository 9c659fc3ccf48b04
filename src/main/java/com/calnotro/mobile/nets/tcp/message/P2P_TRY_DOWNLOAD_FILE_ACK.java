/*
 * Reply to a download attempt, echoing the peer id.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_TRY_DOWNLOAD_FILE_ACK extends BaseTcpResponse {
    public String peer_id;

    @Override
    public boolean isSuccess() {
        // already_tried_download counts as success alongside ok, so a repeated attempt is not
        // treated as an error.
        return OpCode.ok.toString().equalsIgnoreCase(opcode) ||
                OpCode.already_tried_download.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok,
        already_tried_download
    }
}
