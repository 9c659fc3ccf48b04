/*
 * Mute-post request; uid and the integer mute value become JSON keys.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_MUTE_POST_REQ extends BaseTcpRequest {
	public String uid;
	public int mute;
}
