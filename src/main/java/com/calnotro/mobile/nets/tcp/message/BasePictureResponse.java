/*
 * Plain holder for picture response fields; unlike BaseTcpResponse, its opcode is an int.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BasePictureResponse {
	public String temp_session_id;
	public String picture_full_name;
	public String extra_json;
	public int time_out;
	public int use_option;
	public int opcode;
}
