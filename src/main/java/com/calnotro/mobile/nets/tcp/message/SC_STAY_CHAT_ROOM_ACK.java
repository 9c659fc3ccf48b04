package com.calnotro.mobile.nets.tcp.message;

/**
 * 채팅방에 머무를수 있는지 여부 응답.
 * @see	
 * stay-ack
- "result": "stay_ok" / "block_ok" / "you_didnt_enter_room"
- "chatter_id" :
- "room_id":
 *
 */
public class SC_STAY_CHAT_ROOM_ACK extends BaseTcpResponse {

	public String chatter_id;
	public String room_id;
	public int stay_or_block;	// 요청되지 않음 : 0, 머무름 : 1 ,  머무일수 없음 (블록, 삭제 또는 기타 이유로) : 2. sc -> ct 로만 전송되는 정보.
	public String result;
	
	/**
	 * Names are matched against result, ignoring case.
	 */
	private enum OpCode {
		stay_ok,
		block_ok,
		you_didnt_enter_room
	}
	
	/**
	 * Reads result, not opcode; stay_ok and block_ok succeed, while you_didnt_enter_room fails.
	 */
	@Override
	public boolean isSuccess() {
		return OpCode.stay_ok.toString().equalsIgnoreCase(result) || OpCode.block_ok.toString().equalsIgnoreCase(result);
	}
}
