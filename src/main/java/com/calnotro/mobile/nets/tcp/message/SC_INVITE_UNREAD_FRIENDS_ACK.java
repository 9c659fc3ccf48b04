/*
 * Reply to an unread-friends invitation, judged successful only by its opcode.
 */
package com.calnotro.mobile.nets.tcp.message;

/**
 * invite_unread_friends_ack
- "opcode" : ok / ..
 *
 */
public class SC_INVITE_UNREAD_FRIENDS_ACK extends BaseTcpResponse {
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		// The match ignores case, so OK also passes.
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
