/*
 * Row model for an advice item that keeps int flags and a type code, which the is-methods read as
 * booleans.
 */
package com.calnotro.mobile.db.model;

public class AdviceInfoModel extends BaseModel {
	public final static int YES = 1;
	public final static int NO = 0;

	public final static int TYPE_ARTICLE = 0;
	public final static int TYPE_REPLY = 1;

	public String uid;
	public long ts;
	public int like;
	public int reply;
	public int hide;
	public int mute;
	public int type;

	/**
	 * Any nonzero value counts as set, not only YES, so like = 2 still returns true.
	 */
	public boolean isLike() {
		return like != NO;
	}

	public boolean isReply() {
		return reply != NO;
	}

	public boolean isHide() {
		return hide != NO;
	}

	public boolean isMute() {
		return mute != NO;
	}

}
