package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

/**
 * 방정보 변경
 * @see	
SC >> CI Notification
CS: SC_CHANGE_ROOM_INFO_NOTI
- "room_id"
- "change_list" : { "room_title":"new title", "nick_name" : "new name", ...  }
 *
 */
public class SC_CHANGE_ROOM_INFO_NOTI extends BaseTcpNotification {
	
	/**
	 * Keys mapped to new values, e.g. room_title to the new title, kept as raw JSON.
	 */
	public JSONObject change_list;
}
