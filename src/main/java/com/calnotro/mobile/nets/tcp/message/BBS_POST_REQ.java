/*
 * New-post request; every declared field, including the int values deny_chat and friend_push_on,
 * becomes a JSON key.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_POST_REQ extends BaseTcpRequest {
	public String uid;
	public String category;
	public String nation_code;
	public int deny_chat;
	public String subject;
	public String body2;
	public int friend_push_on;
}
