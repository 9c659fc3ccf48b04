package com.calnotro.mobile.nets.tcp.message;

/**
 * 외부에서 room개념에 대한 정보를 받아 볼때 사용.
 * @see	
CS: SC_GET_ROOM_INFO_REQ
- "chatter_id" : my chatter id.
- "room_id" :
- "info_type" : basic / complete / read_list / link
 *
 */
public class SC_GET_ROOM_INFO_REQ extends BaseTcpRequest {

	public String chatter_id;
	public String room_id;
	/**
	 * Sent as a plain String, so a misspelt type is not caught here.
	 */
	public String info_type;	// basic / complete / read_list / link
}
