package com.calnotro.mobile.nets.tcp.message;

/**
 * 방 나감 응답
 * @see	
 * CS: SC_LEAVE_CHAT_ROOM_ACK
 - "chatter_id":"" - "room_id" :
 - "opcode" : ok, 
 - "entry_count" : 방 엔터 수
 */
public class SC_LEAVE_CHAT_ROOM_ACK extends BaseTcpResponse {
	
	public String chatter_id;
	public String room_id;
	/**
	 * Room entry count after this leave; starts at 0.
	 */
	public int entry_count = 0;
	
	private enum OpCode {
		ok
	}
	
	/**
	 * Only ok succeeds.
	 */
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
