/*
 * Board list request; from is a long, so getParamJson writes it through its long branch.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_LIST_REQ extends BaseTcpRequest {
	public String category;
	public long from;
	public String nation_code;
}
