package com.calnotro.mobile.nets.tcp.message;

/**
 * 메시지 읽음
 * @see	chatter_id, room_id, last_read_msg_index, time.
 */

public class SC_CHECK_READ_NOTI extends BaseTcpResponse {
	
	
	public String chatter_id;
	public String room_id;
	/**
	 * The key is last_read_msg_index here, but last_read_index in the request.
	 */
	public int last_read_msg_index;
	public long time;
}
