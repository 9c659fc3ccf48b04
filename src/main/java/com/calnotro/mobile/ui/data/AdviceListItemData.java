/*
 * Serializable list row for an advice post, carrying its text, author details, counters and
 * integer codes for mute state, room state and notice type.
 */
package com.calnotro.mobile.ui.data;

import java.io.Serializable;

public class AdviceListItemData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Mute levels for status, where ALL (3) equals SAY | POST (1 | 2), while the room constants 4
	 * and 8 each sit on their own bit.
	 */
	public static final int STATUS_MUTE_NONE = 0;
	public static final int STATUS_MUTE_SAY = 1;
	public static final int STATUS_MUTE_POST = 2;
	public static final int STATUS_MUTE_ALL = 3;

	public static final int STATUS_DISABLE_ANONYMOUS_CHAT = 1;

	public static final int STATUS_ROOM_CREATE = 4;
	public static final int STATUS_ROOM_LEAVE = 8;

	public static final int NOTICE_TYPE_NONE = 0;
	public static final int NOTICE_TYPE_NOTICE = 1;
	public static final int NOTICE_TYPE_PLEASE = 2;

	public String uid;
	public String temp_id;
	public String subject;
	public String category;
	public String sex;
	public int age;
	public String occupation;
	public String body;
	public int cheer_up_count;
	public int reply_count;
	public int cur_chatters;
	public String best_reply;
	public int best_reply_like_count;
	public int is_my_post;
	public int notice_type;
	public int status;
	public int time;
	public long mtime;
	public int last_reply_index;
}
