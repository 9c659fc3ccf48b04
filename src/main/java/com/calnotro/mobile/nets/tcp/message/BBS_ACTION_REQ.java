/*
 * Board action request; each declared field becomes one key in getParamJson.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_ACTION_REQ extends BaseTcpRequest {
	public String id;
	public String reply_id;
	public String temp_id;
	public String action;
	public String report_contents; 
}
