/*
 * Reply to a transfer-state update, holding the upload and download states as JSON objects.
 * Success means opcode equals ok, in any case.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

public class P2P_UPDATE_FILE_TRANSFER_STATE_ACK extends BaseTcpResponse {
    public JSONObject upload_state;
    public JSONObject download_state;

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        ok
    }
}
