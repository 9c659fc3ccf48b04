package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

/**
 * 방정보 변경
 * @see	
SC >> CT Request
CS: SC_CHANGE_ROOM_INFO_REQ
- "room_id"
- "chatter_id" : change only my information (* can change other chatter's info with host_admin priviledge)
- "change_list":{ "room_title" : "new title", "nick_name" : "new name", ...  }

 *
 */
public class SC_CHANGE_ROOM_INFO_REQ extends BaseTcpRequest {
	
	public String room_id;
	/**
	 * Per the header, another chatter's info can be changed only with host_admin privilege.
	 */
	public String chatter_id;
	/**
	 * Same shape as change_list in SC_CHANGE_ROOM_INFO_NOTI.
	 */
	public JSONObject change_list;

}
