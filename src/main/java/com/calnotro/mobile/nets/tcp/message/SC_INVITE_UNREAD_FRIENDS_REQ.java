package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * invite_unread_friends_req
- "token" : auth-key
- "targets" : unread-friends-info-array of [{ "to":"", "target":"", "keyword":"", "card_title":"", "provider":"", "id":"", "from_disp_name":"", "from_profile_image":"", "message":"" }]
 *
 */
public class SC_INVITE_UNREAD_FRIENDS_REQ extends BaseTcpRequest {

	/**
	 * Each entry carries to, target, keyword, card_title, provider and message, among other
	 * fields.
	 */
	public JSONArray targets;
}
