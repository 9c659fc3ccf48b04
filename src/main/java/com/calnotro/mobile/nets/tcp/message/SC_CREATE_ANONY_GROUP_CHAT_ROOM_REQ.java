package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * 그룹 생성 요청
 * @see	
 CS: SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ

 - "bbs_post_id" : can display title of this chat-room from post info.
 - "group_icon_image" : group icon_image
 - "group_name" : group name (title)
 - "invite_list" : [{"chatter_id":""},...]
 - "nick_name" : nick name of creator
 - "nick_image" : nick profile image
 *
 */

public class SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ extends BaseTcpRequest {

	public String group_name;
	public String group_icon_image;
	/**
	 * Per the header, the room title can be shown from this post's info.
	 */
	public String bbs_post_id;
	/**
	 * Objects that each carry only chatter_id, e.g. [{"chatter_id":"a"}].
	 */
	public JSONArray invite_list;
	public String nick_name;
	public String nick_image;
}
