/*
 * Holds one chat room for display: identity, type codes, last message and read state, member info,
 * invitation details, entry state and a hidden flag, with a nested GroupMember record.
 */
package com.calnotro.mobile.ui.data;

public class RoomData {

	public String room_id;
	public String room_title;
	public String room_image;

	public int room_type;
	public int room_second_type;

	public String room_icon_image;
	public String room_status;
	
	public String lastMessage;
	public int lastIndex;
	/**
	 * Starts at -1 rather than 0, so an unset count can be told apart from a room with no members.
	 */
	public int member_count = -1;
	public long updateTime;


	public String chatter_id;
	public int is_inviter;
	public long members_change_time;
	public String members;

	public String invitee_call_name;
	public String invitee_ipn_email;
	public String inviter_call_name;
	public String inviter_relation;
	public long invite_time;
	public long invite_time_out;
	public int enter_flag;
	public long enter_time;
	public long time_out_period;
	
	public String invite_msg;
	public String invite_msg_type;
	
	public int last_read_msg_index;
	public long last_read_msg_time;
	
	public int room_hidden;
	
	public int readIndex;

	public static class GroupMember {

		public String chatter_id;
		public String nick_name;
		public String nick_image;
	}
}
