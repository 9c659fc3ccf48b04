/*
 * Reply list response with the replies array and an id; success only on opcode "ok".
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class BBS_LIST_REPLY_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok
	}
	public JSONArray replies;
	public String id;
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
