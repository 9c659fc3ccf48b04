package com.calnotro.mobile.nets.tcp.message;

/**
 * 채팅방 뮤트 설정 요청
 * @see	
CS: SC_MUTE_CHAT_ROOM_REQ
- "chatter_id" :
- "room_id" :
- "mute_on_off" : 1 / 0
 *
 */

public class SC_MUTE_CHAT_ROOM_REQ extends BaseTcpRequest {
	
	public String chatter_id;
	public String room_id;
	/**
	 * 1 turns mute on and 0 turns it off; the key is mute_on_off, not mute.
	 */
	public int mute_on_off;
}
