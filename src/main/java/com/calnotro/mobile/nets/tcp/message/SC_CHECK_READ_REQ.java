package com.calnotro.mobile.nets.tcp.message;

/**
 * 메시지 읽음
 * @see	chatter_id, room_id, last_read_index.
 */
public class SC_CHECK_READ_REQ extends BaseTcpRequest {
	
	public String chatter_id;
	public String room_id;
	/**
	 * Named last_read_index, unlike last_read_msg_index in SC_CHECK_READ_NOTI.
	 */
	public int last_read_index;

}
