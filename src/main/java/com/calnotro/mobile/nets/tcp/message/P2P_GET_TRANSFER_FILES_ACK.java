/*
 * Reply listing a peer's download and upload files as JSON arrays. isSuccess holds only when
 * opcode matches ok, ignoring case.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class P2P_GET_TRANSFER_FILES_ACK extends BaseTcpResponse {
    public String peer_id;
    public JSONArray download_files;
    public JSONArray upload_files;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok
    }
}
