/*
 * Payload giving a written post's id and whether the write was a modification.
 */
package com.calnotro.mobile.common.message.args;

public class AdviceWriteResult {
	public String postId;
	public boolean isModify;
	
	public AdviceWriteResult(String id, boolean modify) {
		this.postId = id;
		this.isModify = modify;
	}
}
