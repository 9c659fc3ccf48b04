package com.calnotro.mobile.nets.tcp.message;

/**
 * 메시지 삭제 전달
 * @see	
 CS: SC_DELETE_MSG_NOTI
 - "chatter_id" : id of deleter.
 - "room_id" :
 - "msg_index" : deleted index. client should handle it.
 */
public class SC_DELETE_MSG_NOTI extends BaseTcpNotification {

}
