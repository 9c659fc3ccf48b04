package com.calnotro.mobile.nets.tcp.message;

/**
 * 메시지 삭제 요청
 * @see	
 * CS: SC_DELETE_MSG_REQ
 - "chatter_id" : my chatter id
 - "room_id" :
 - "msg_index" : message index to delete.
 *
 */
public class SC_DELETE_MSG_REQ extends BaseTcpRequest {

	public String chatter_id;
	public String room_id;
	/**
	 * The message index, as used by msg_index in the ack and the notification.
	 */
	public int msg_index;

}
