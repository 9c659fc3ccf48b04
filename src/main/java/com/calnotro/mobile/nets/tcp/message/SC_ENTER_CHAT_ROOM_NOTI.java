package com.calnotro.mobile.nets.tcp.message;

/**
 * 새 유저 입장 전달, 입장하면서 멤버 추가한 경우 알림.
 * @see	
 CS: SC_ENTER_CHAT_ROOM_NOTI
 - "entry_count" : 참여 유저수.
 - "new_entered_user" : { "chatter_id" : "", "summarized_disp_name" : "아파트780골목", "nick_phone" : "1",  "summarized_profile_images" : [] }
 *
 */
public class SC_ENTER_CHAT_ROOM_NOTI extends BaseTcpNotification {

}
