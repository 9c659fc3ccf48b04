package com.calnotro.mobile.nets.tcp.message;

/**
 * 화면 캡처 시도 응답
 * @see	
 CS: SC_TRY_SHOT_SCREEN_ACK
 - "opcode" : ok ...
 - "chatter_id" :
 - "room_id" :
 *
 */

public class SC_TRY_SHOT_SCREEN_ACK extends BaseTcpResponse {
	
	public String chatter_id;
	public String room_id;
	
	private enum OpCode {
		ok
	}
	
	/**
	 * Success only for opcode ok; the other opcodes hinted at in the header fail.
	 */
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
