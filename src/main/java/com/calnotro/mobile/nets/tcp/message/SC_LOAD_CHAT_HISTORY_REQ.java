package com.calnotro.mobile.nets.tcp.message;

/**
 * 채팅방 과거 메시지 가져오기 요청
 * @see	
CS: SC_LOAD_CHAT_HISTORY_REQ
- "chatter_id" : my chatter id
- "room_id" :
- "from_index" : message index to load.
- "to_index" : message index to load.
 *
 */

public class SC_LOAD_CHAT_HISTORY_REQ extends BaseTcpRequest {
	

	public String chatter_id;
	public String room_id;
	/**
	 * Both bounds are message indexes, not counts; each is 0 if left unset.
	 */
	public int from_index;
	public int to_index;
}
