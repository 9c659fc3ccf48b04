package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

/**
 * 방 초대 전달
 * @see	
CS: SC_INVITE_NOTI
- "room_info": { "chat_types":["", "" , "..."] , "invite_list" : 
   [ { "chatter_id":"", "summarized_disp_name":"", "nick_phone" : "2" , "summarized_profile_images":
   [ "images/anony/anony1.png", "anony2" ] }, { "chatter_id" : .. } ],
   "finder_list": [{ "chatter_id":"myself", "nick_phone": "p",  "summarized_profile_images": [..]  }], 
   "last_msg":{ "ts":150000000000, "index":"115", "author":"id", "msg":"내용", "type":"msg" }, "perspective_room_title":" " }
 *
 */
public class SC_INVITE_NOTI extends BaseTcpNotification {

	/**
	 * Same room_info layout as SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI: chat_types, invite_list,
	 * finder_list and last_msg.
	 */
	public JSONObject room_info;
}
