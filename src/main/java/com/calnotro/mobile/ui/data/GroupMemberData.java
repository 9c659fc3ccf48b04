/*
 * Holds one group member's chatter id, nickname and nickname image.
 */
package com.calnotro.mobile.ui.data;

public class GroupMemberData {

	public String chatter_id;
	public String nick_name;
	public String nick_image;
}
