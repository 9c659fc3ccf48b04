/*
 * Finish-download response carrying peer_id; success only when opcode is "ok".
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_FINISH_DOWNLOAD_FILE_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok
	}
	public String peer_id;
	
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
