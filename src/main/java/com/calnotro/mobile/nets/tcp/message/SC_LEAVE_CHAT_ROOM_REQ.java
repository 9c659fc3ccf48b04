package com.calnotro.mobile.nets.tcp.message;

/**
 * 방 나감 요청
 * @see	
 * CS: SC_LEAVE_CHAT_ROOM_REQ
 - "chatter_id" : my chatter id
 - "room_id" :
 - "leave_code" : leave_exiting / leave_sleeping / merged / alarm_off / exit_room
 *
 */
public class SC_LEAVE_CHAT_ROOM_REQ extends BaseTcpRequest {

	public String chatter_id;
	public String room_id;
	/**
	 * One of leave_exiting, leave_sleeping, merged, alarm_off or exit_room.
	 */
	public String leave_code;
}
