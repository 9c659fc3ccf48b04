/*
 * Mute-post response; isSuccess checks only for opcode "ok", case-insensitively.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_MUTE_POST_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok,
	}

	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
