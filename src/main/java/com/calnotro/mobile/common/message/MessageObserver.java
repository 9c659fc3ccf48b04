/*
 * Pairs a name with an OnMessageListener in a holder with public fields.
 */
package com.calnotro.mobile.common.message;

public class MessageObserver {

	public String name;
	public OnMessageListener listener;
	
	public MessageObserver(String name, OnMessageListener listener) {
		this.name = name;
		this.listener = listener;
	}
	
}
