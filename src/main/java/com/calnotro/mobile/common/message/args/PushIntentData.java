/*
 * Holds a push type and text, set by the two-argument constructor or assigned directly.
 */
package com.calnotro.mobile.common.message.args;

public class PushIntentData {
	public String pushType;
	public String pushText;
	
	public PushIntentData() {
		
	}
	
	public PushIntentData(String pushType, String pushText) {
		this.pushType = pushType;
		this.pushText = pushText;
	}
}
