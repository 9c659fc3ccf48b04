/*
 * Payload with two page numbers, in and out, for a page change.
 */
package com.calnotro.mobile.common.message.args;

public class MainPageChangeData {
	
	public int in;
	public int out;
	
	public MainPageChangeData(int in, int out) {
		this.in = in;
		this.out = out;
	}
	
}
