package com.calnotro.mobile.nets.tcp.message;

/**
 * 화면 캡처 시도 요청
 * @see	
 CS: SC_TRY_SHOT_SCREEN_REQ
 - "chatter_id" : 이 메시지의 작성자 (host)
 - "room_id" :
 *
 */

public class SC_TRY_SHOT_SCREEN_REQ extends BaseTcpRequest {
	
	/**
	 * The requesting chatter, given as the host in the header.
	 */
	public String chatter_id;
	public String room_id;
}
