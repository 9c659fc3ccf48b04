/*
 * Holds a chat message's indexes plus a nested Msg with room, sender, text, an optional JSON
 * system payload and a timestamp.
 */
package com.calnotro.mobile.ui.data;

import org.json.JSONObject;

public class ChatData {

	public int msg_index;
	public int sub_index;
	public Msg msg = new Msg();

	public static class Msg {

		public String room_id;
		public String chatter_id;
		public String disp_name;
		public String profile_image;
		public String room_type;
		public String msg;
		public JSONObject system_msg;
		public  long ts;
		
	}
}
