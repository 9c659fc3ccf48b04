package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

/**
 * 그룹 생성 응답
 * @see	
 * CS: SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK
  - "opcode" :  invitation_sent_and_group_chat_room_created / requested_already 
  - "chatter_id" : my id
  - "room_id" :
  - "room_info" : room info.
 *
 */

public class SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK extends BaseTcpResponse {
	
	public String chatter_id;
	public String room_id;
	public JSONObject room_info;
	
	/**
	 * Constant names double as opcode strings and are matched ignoring case.
	 */
	private enum OpCode {
		invitation_sent_and_group_chat_room_created,
		requested_already,
		error
	}
	
	/**
	 * Only the created opcode succeeds; requested_already, error or a null opcode give false.
	 */
	@Override
	public boolean isSuccess() {
		return OpCode.invitation_sent_and_group_chat_room_created.toString().equalsIgnoreCase(opcode);
	}
}
