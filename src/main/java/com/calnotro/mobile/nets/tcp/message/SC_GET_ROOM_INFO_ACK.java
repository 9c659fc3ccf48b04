package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 방정보 요청 응답
 * @see	
CS: SC_GET_ROOM_INFO_ACK
- "opcode": ok
- "chatter_id" : my chatter id.
- "room_id" :
- "mute" : on(1), off(0)
- "room_basic_info": { "room_id":"", "create" : 15932323, "creater" : "creater id", 
  "room_title" : "room title", "master_count": 5, "room_type":"anony",  "category_tags":["",""], "desc": "")
- "room_members" : [{chatter_id, summarized_disp_name, summarized_profile_images, host_admin}, ...]
 *
 */

public class SC_GET_ROOM_INFO_ACK extends BaseTcpResponse {
	
	public String chatter_id;
	public String room_id;
	public int mute; // 내 뮤트 상태. 1 or 0
	/**
	 * Keys include room_id, create, creater, room_title, master_count, room_type, category_tags
	 * and desc.
	 */
	public JSONObject room_basic_info;
	public JSONArray room_members;
	
	private enum OpCode {
		ok
	}
	
	/**
	 * Success only for opcode ok, ignoring case; a null opcode gives false.
	 */
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
