/*
 * Reply holding the unread-friends list, successful only when opcode equals ok in any case.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * unread_friends_ack
- "opcode" : ok / ..
 *
 */
public class SC_UNREAD_FRIENDS_ACK extends BaseTcpResponse {
	
	public JSONArray list;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		// A null opcode yields false, because equalsIgnoreCase(null) returns false.
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
