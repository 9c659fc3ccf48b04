package com.calnotro.mobile.nets.tcp.message;

/**
 * 초대 응답
 * @see	
CS: SC_INVITE_ACK
- "opcode" : ok
- "invite_count" : processed invitation count.
 *
 */
public class SC_INVITE_ACK extends BaseTcpResponse {
	
	/**
	 * Count of invitations the server processed; 0 if absent.
	 */
	public int invite_count;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
