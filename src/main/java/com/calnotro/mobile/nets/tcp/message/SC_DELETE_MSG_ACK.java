package com.calnotro.mobile.nets.tcp.message;

/**
 * 메시지 삭제 응답
 * @see	
 * CS: SC_DELETE_MSG_ACK
 - "opcode": ok
 - "chatter_id":
 - "room_id" :
 - "msg_index" : message index
 */
public class SC_DELETE_MSG_ACK extends BaseTcpResponse {

	public String chatter_id;
	public String room_id;
	public int msg_index;
	
	private enum OpCode {
		ok
	}
	
	/**
	 * Success only for opcode ok in any letter case; a null opcode gives false.
	 */
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
