package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * 친구 초대 요청
 - "room_id":""
 - "targets" : [{"target":"targetID"} ]
 - "chatter_id" : who invites
 *
 */
public class SC_INVITE_FRIEND_JOIN_IN_CHAT_ROOM_REQ extends BaseTcpRequest {

	public String room_id;
	public String chatter_id;
	/**
	 * Objects with a single target key, e.g. [{"target":"id"}].
	 */
	public JSONArray targets;
}
