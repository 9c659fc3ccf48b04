/*
 * New-post notification whose poster fields are mapped by name from JSON.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_POST_NOTI extends BaseTcpNotification {
	public String sex;
	public String age;
	public String occupation;
	public String temp_session_id;
	public String uid;
}
