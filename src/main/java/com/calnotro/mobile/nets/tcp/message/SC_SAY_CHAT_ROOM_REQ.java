package com.calnotro.mobile.nets.tcp.message;

/**
* CS: SC_SAY_CHAT_ROOM_REQ
  - "chatter_id" : 이 메시지의 작성자
  - "room_id" :
  - "msg" : 텍스트 메시지 또는 url 포함 메시지 (보다 정확히는 msg_type = "s", "v", "image", "website", "static_map")
*
*/

public class SC_SAY_CHAT_ROOM_REQ extends BaseTcpRequest {

	public String chatter_id;
	public String room_id;
	/**
	 * Text or a message with a URL; the types are s, v, image, website and static_map.
	 */
	public String msg;
}
