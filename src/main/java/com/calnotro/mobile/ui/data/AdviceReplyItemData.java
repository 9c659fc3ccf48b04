/*
 * Holds one reply to an advice post, with author details, like count and a normal or blocked
 * status, and equality compares the uid field.
 */
package com.calnotro.mobile.ui.data;

import android.text.TextUtils;

public class AdviceReplyItemData {

	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_BLOCK = 1;

	public int reply_no;
	public String temp_id;
	public String post_id;
	public String body;
	public String uid;
	public String sex;
	public int age;
	public String occupation;
	public int time;
	public long mtime;
	public int reply_to;
	public int replier_no;
	public int replier_level;
	public int like_count;
	public int is_my_reply;
	public int status;

	
	public boolean equals(Object o) {
		boolean ret = false;
		if (o != null && o instanceof AdviceReplyItemData) {
			// TextUtils.equals treats two null uids as equal, so two replies that both lack a uid
			// count as the same.
			if (TextUtils.equals(this.uid, ((AdviceReplyItemData)o).uid)) {
				ret = true;
			}
		}
		return ret;
	}
}
