package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * ack with same opcode when no time specified.
- "opcode":"ok"
- "last_msg_list" : [{"room_id":"", "index":""},...]
 *
 */
public class SC_GET_CHAT_ROOMS_MSG_INDEX_NOTI extends BaseTcpResponse {

	/**
	 * Each entry pairs a room_id with that room's last message index.
	 */
	public JSONArray last_msg_list;
	public JSONArray check_read_list; //[{"room_id":"", "index":""},...]
}
