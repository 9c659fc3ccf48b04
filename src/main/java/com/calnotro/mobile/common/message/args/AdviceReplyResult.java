/*
 * Payload with a count and an isLast flag, both left at defaults.
 */
package com.calnotro.mobile.common.message.args;

public class AdviceReplyResult {

	public int count;
	public boolean isLast;
	
	public AdviceReplyResult() {
		
	}
	
}
