/*
 * Reply response returning post_id and reply_no; isSuccess requires opcode "ok", ignoring case.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_POST_REPLY_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok
	}
	public String post_id;
	public int reply_no;
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
