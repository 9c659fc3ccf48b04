/*
 * Holds a group room's title, id, image and background image.
 */
package com.calnotro.mobile.ui.data;

public class GroupRoomData {
	public String room_title;
	public String room_id;
	public String room_image;
	public String room_bg_image;
}
