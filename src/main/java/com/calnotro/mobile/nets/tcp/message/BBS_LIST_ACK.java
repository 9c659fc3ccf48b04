/*
 * Board list response holding posts, replies and notices as raw JSON arrays; success only on
 * opcode "ok".
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class BBS_LIST_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok
	}
	public JSONArray posts;
	public JSONArray replies;
	public JSONArray notices;
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
