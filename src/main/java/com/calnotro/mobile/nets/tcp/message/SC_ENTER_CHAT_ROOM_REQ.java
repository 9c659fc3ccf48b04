package com.calnotro.mobile.nets.tcp.message;

/**
 * 방 입장 요청, 이미 입장했다면 프로파일 갱신을 위해 사용될수 있다.
 * @see	
CS: SC_ENTER_CHAT_ROOM_REQ
- "chatter_id" : 
- "room_id" : 
- "nick_name" : 새로운 nick_name
- "nick_image" : 새로운 nick_image (tmp_session_id로 저장)
 *
 */
public class SC_ENTER_CHAT_ROOM_REQ extends BaseTcpRequest {

	public String chatter_id;
	public String room_id;
	/**
	 * Per the header, also usable after entering, to refresh the profile with new nick values.
	 */
	public String nick_name;
	public String nick_image;
	
}
