package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

/**
 * 그룹 생성
 * @see	
CS: SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI
 - "room_id" : manage key
 - "room_title" : displayed in mobile-phone to create new group
 - "room_type" : anony / panony / phone / promo / extra_a
 - "force_display_text" : can delete this room infromation in system-room-list.
 - "room_info"  :
 { "chat_types":["", "" , "..."] , "invite_list" : 
                  [ { "chatter_id":"", "summarized_disp_name":"", "nick_phone" : "2" , "summarized_profile_images":
                    [ "images/anony/anony1.png", "anony2" ] }, { "chatter_id" : .. } ],
                  "finder_list": [{ "chatter_id":"myself", "nick_phone": "p",  "summarized_profile_images": [..]  }], 
                  "last_msg":{ "ts":150000000000, "index":"115", "author":"id", "msg":"내용", "type":"msg" }, "perspective_room_title":" " }
 *
 */
public class SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI extends BaseTcpNotification {

	/**
	 * Per the header, this is the title shown on the phone for the new group.
	 */
	public String room_title;
	public String room_type;
	/**
	 * An int flag on the wire; per the header, it relates to deleting this room from the system
	 * room list.
	 */
	public int force_display_text;
	/**
	 * Raw JSON with chat_types, invite_list, finder_list, last_msg and perspective_room_title.
	 */
	public JSONObject room_info;
}
