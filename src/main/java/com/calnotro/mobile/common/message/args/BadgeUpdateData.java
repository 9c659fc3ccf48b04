/*
 * Payload giving a badge's index and its count as text.
 */
package com.calnotro.mobile.common.message.args;

public class BadgeUpdateData {

	public int index;
	public String count;
	
	public BadgeUpdateData(int index, String count) {
		this.index = index;
		this.count = count;
	}
	
}
