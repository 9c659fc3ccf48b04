/*
 * Reply list request for one id, with start and end sent as integers.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_LIST_REPLY_REQ extends BaseTcpRequest {
	public String id;
	public int start;
	public int end;
}
