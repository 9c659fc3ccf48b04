package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * 초대
 * @see	
CS: SC_INVITE_REQ
- "chatter_id" : id.
- "room_id" :
- "invite_list" : [{"chatter_id":""}, {}, ...]
 *
 */
public class SC_INVITE_REQ extends BaseTcpRequest {

	/**
	 * The inviter; invitees go in invite_list, one chatter_id per object.
	 */
	public String chatter_id;
	public String room_id;
	public JSONArray invite_list; // [{"chatter_id":""}, {}, ...]

}
