package com.calnotro.mobile.nets.tcp.message;

/**
 * stay-noti
- "chatter_id" : 
- "room_id":
- "stay_or_block" : 1 / 0 (not-yet) / 2(block)
 *
 */
// 지정된 어떤 유저가 누구와 같이 머무는지 공개할 여부.
public class SC_STAY_CHAT_ROOM_NOTI extends BaseTcpNotification {
	
	/**
	 * Same 0, 1 and 2 codes as SC_STAY_CHAT_ROOM_REQ and the ack.
	 */
	public int stay_or_block;	// 요청되지 않음 : 0, 머무름 : 1 ,  머무일수 없음 (블록, 삭제 또는 기타 이유로) : 2. sc -> ct 로만 전송되는 정보.
	
}
