/*
 * Single-post request, sent as a JSON object with one "id" key.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_GET_REQ extends BaseTcpRequest {
	public String id;
}
