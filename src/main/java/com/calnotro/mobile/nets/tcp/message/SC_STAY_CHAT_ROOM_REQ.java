package com.calnotro.mobile.nets.tcp.message;

/**
 * 어떤 유저가 누구와 같이 머무는지 공개할 여부.
 */

// CT -> CS
// 지정된 어떤 유저가 누구와 같이 머무는지 공개할 여부.
// stay_or_block을 참고하여 판단.
public class SC_STAY_CHAT_ROOM_REQ extends BaseTcpRequest {
	
	/**
	 * The chatter whose staying is to be shown or blocked.
	 */
	public String chatter_id;
	public String room_id;
	public int stay_or_block;	// 요청되지 않음 : 0, 머무름 : 1 ,  머무일수 없음 (블록, 삭제 또는 기타 이유로) : 2.
}
