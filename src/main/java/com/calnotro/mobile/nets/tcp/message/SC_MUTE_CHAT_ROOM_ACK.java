package com.calnotro.mobile.nets.tcp.message;

/**
 * 채팅방 뮤트 설정 응답
 * @see	
CS: SC_MUTE_CHAT_ROOM_ACK
- "opcode": ok
- "chatter_id" :
- "room_id" :
- "mute" : 1 / 0
 *
 */

public class SC_MUTE_CHAT_ROOM_ACK extends BaseTcpResponse {
	
	public String chatter_id;
	public String room_id;
	/**
	 * 1 for on and 0 for off, as in mute_on_off of the request.
	 */
	public int mute;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
