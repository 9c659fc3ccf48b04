/*
 * Reply request; reply_no and hide_id go out through getParamJson's int branch.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_POST_REPLY_REQ extends BaseTcpRequest {
	public String id;
	public String temp_id;
	public String body2;
	public int reply_no;
	public int hide_id;
}
