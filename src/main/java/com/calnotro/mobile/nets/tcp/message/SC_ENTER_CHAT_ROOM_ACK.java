package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * auto-check read.
CS: SC_ENTER_CHAT_ROOM_ACK
- "opcode": ok / already_entered_room
- "chatter_id" : my chatter_id
- "room_id" : 
- "last_msg_index" : received by SC_ENTER_CHAT_ROOM_REQ.
- "entry_count" : total entered people count.
- "members" : 방 멤버들 { chatter_id, summarized_disp_name, summarized_profile_images, host_admin }
 *
 */

public class SC_ENTER_CHAT_ROOM_ACK extends BaseTcpResponse {
	
	public String chatter_id;
	public String room_id;
	public int last_msg_index;
	/**
	 * Per the header, the count of everyone who has entered the room, not just this chatter.
	 */
	public int entry_count;
	public JSONArray members;	// 방 멤버들 { chatter_id, summarized_disp_name, summarized_profile_images, host_admin }
	
	private enum OpCode {
		ok,
		already_entered_room,
		already_in_room,
		room_is_not_open,
		denied,
		no_such_room,
		mismatch_chatter
	}
	
	/**
	 * Entering again still succeeds via already_entered_room; already_in_room and the other listed
	 * opcodes give false.
	 */
	@Override
	public boolean isSuccess(){
		return OpCode.ok.toString().equalsIgnoreCase(opcode)
			|| OpCode.already_entered_room.toString().equalsIgnoreCase(opcode);
	}
}
