/*
 * New-post response carrying post_id; success only when opcode is "ok", ignoring case.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_POST_ACK extends BaseTcpResponse {

	private enum OpCode {
		ok
	}
	public String post_id;
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}

}
