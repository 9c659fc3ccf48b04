/*
 * Plain holder for picture request fields; time_out and use_option start at 0.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BasePictureRequest {
	public String temp_session_id;
	public int time_out = 0;
	public int use_option = 0;
	public int picture_size;
	public String dummy = "";
	public String ext;
	public String picture;
}
