package com.calnotro.mobile.nets.tcp.message;

/**
- "time":last_seen_substamped_time

this request should be made when only connection opened (or reconnected).
 *
 */
public class SC_GET_CHAT_ROOMS_MSG_INDEX_REQ extends BaseTcpRequest {

	/**
	 * Send only when the connection opens or reopens; as a long, it is 0 if unset.
	 */
	public long time;
}
