/*
 * Single-post response where "ok" means success, while "blocked_post" is reported by isBlocked and
 * counts as failure for isSuccess.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

public class BBS_GET_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok, blocked_post
	}
	public JSONObject post;
	
	public boolean isBlocked() {
		return OpCode.blocked_post.toString().equalsIgnoreCase(opcode);
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
