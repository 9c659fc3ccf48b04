package com.calnotro.mobile.nets.tcp.message;

/**
 * 참여중인 채팅방 리스트 요청
 *
 */
public class SC_LIST_CHAT_ROOMS_REQ extends BaseTcpRequest {

	
}
