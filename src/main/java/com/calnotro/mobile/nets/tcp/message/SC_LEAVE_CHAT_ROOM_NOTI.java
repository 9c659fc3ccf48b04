package com.calnotro.mobile.nets.tcp.message;

/**
 * 방 나감 전달
 * @see	
 CS: SC_LEAVE_CHAT_ROOM_NOTI
 - "reserved": 예약
 - "room_id" :
 - "entry_count" 방 엔터 수
 - "leaved_user" : { "chatter_id" : "", "summarized_disp_name":"참치칼국수", "nick_phone":"1", "summarized_profile_images":["images/anony/anony1.png","url1","url2"] }
 - "leave_code" : ""
*/
public class SC_LEAVE_CHAT_ROOM_NOTI extends BaseTcpNotification {

}
