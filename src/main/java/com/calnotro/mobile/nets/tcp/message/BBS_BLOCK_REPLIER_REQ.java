/*
 * Block-replier request whose single field is sent as the "uid" key.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_BLOCK_REPLIER_REQ extends BaseTcpRequest {
	public String uid;
}
