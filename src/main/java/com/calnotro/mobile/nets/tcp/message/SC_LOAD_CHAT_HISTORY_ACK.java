package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * 채팅방 과거 메시지 가져오기 응답
 * @see	
CS: SC_LOAD_CHAT_HISTORY_ACK
- "opcode": ok ,
- "chatter_id" : my chatter id
- "room_id" :
- "msg_list" : msg-array of { author, msg, ts, type, system_msg_info, index }
- "last_msg_index" : last_message_index in this room. need to check 
 *
 */

public class SC_LOAD_CHAT_HISTORY_ACK extends BaseTcpResponse {
	
	public String chatter_id;
	public String room_id;
	public JSONArray msg_list;
	/**
	 * Per the header, the latest message index in the whole room, not necessarily the last index
	 * in msg_list.
	 */
	public int last_msg_index;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
