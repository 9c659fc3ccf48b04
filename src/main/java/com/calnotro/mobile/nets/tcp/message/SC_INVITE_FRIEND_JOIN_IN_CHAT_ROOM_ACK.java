package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 *초대
 - "opcode":"ok"
 - "room_id":"" - "targetting" : [{"target":"targetID", "profile_image":"", "disp_name":"" }]
 - "chatter_id" : who invites 
 *
 */
public class SC_INVITE_FRIEND_JOIN_IN_CHAT_ROOM_ACK extends BaseTcpResponse {

	public String room_id;
	public String chatter_id;
	/**
	 * Entries carry target, profile_image and disp_name; spelt targetting, unlike targets in the
	 * request.
	 */
	public JSONArray targetting;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
