/*
 * Reply to a sent chat message: its index and an ok-only success test.
 */
package com.calnotro.mobile.nets.tcp.message;

/**
 * 채팅 메시지 전송 응답
 */
public class SC_SAY_CHAT_ROOM_ACK extends BaseTcpResponse {
	
	/**
	 * Index assigned to the sent message.
	 */
	public int msg_index;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
