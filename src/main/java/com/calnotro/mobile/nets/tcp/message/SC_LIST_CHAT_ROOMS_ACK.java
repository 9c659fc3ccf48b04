package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * 참여중인 채팅방 리스트 응답
 * @see	
CS: SC_LIST_CHAT_ROOMS_ACK
- "opcode": ok
- "room_list" : chat-room-info-array { room_id, chat_type, room_title, category_tags,
 latest_message(-ts(stamp)/index/author_id/type)/new_message_count  , joined_user_count, join_permission, summarized_disp_name, summarized_profile_images }
 *
 */

public class SC_LIST_CHAT_ROOMS_ACK extends BaseTcpResponse {
	
	/**
	 * One object per joined room, with room_id, chat_type, room_title, latest_message and
	 * new_message_count among its keys.
	 */
	public JSONArray room_list;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
