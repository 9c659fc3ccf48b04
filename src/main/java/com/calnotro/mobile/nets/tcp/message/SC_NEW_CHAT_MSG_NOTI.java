package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

/**
 * new_chat_msg_noti
- "msg": {"room_id":"", "room_type":"post", "chatter_id":"", "profile_image":"", "ts":1234567, "disp_name":"", "system_msg"(optional):{ "invite":1(optional), "join":(optional), "exit":(optional), ... }, "msg":"message_content" }
 *
 */
public class SC_NEW_CHAT_MSG_NOTI extends BaseTcpResponse {
	
	public Msg msg;
	public int msg_index;
	
	/**
	 * Mirrors the keys of the msg object; msg.msg holds the message text.
	 */
	public static class Msg {
		public String room_id;
		public String room_type;
		public String chatter_id;
		public String profile_image;
		public String disp_name;
		public long ts;
		public String msg;
		/**
		 * Optional; set for system events such as invite, join or exit.
		 */
		public JSONObject system_msg;
	}

}
