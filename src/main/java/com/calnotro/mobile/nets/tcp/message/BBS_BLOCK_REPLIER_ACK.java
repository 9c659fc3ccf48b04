/*
 * Block-replier response; succeeds only when opcode equals "ok", ignoring case.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_BLOCK_REPLIER_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok,
	}
	

	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
