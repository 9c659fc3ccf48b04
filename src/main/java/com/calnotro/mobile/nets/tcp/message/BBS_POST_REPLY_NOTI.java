/*
 * New-reply notification; each public field is filled from the JSON key of the same name, with
 * time read as an int and mtime as a long.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_POST_REPLY_NOTI extends BaseTcpNotification {
	public String uid;
	public String post_id;
	public String temp_session_id;
	public String sex;
	public int age;
	public String occupation;
	public int time;
	public String temp_id;
	public String body;
	public int reply_no;
	public long mtime;
}
