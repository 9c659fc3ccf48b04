/*
 * Holds one message: its type, an untyped payload, and a target name, where null means broadcast
 * to all listeners.
 */
package com.calnotro.mobile.common.message;

public class MessageData {
	public MessageType type;
	public Object data;
	public String target;
	
	public MessageData() {
		
	}
	
	public MessageData(MessageType _type, Object _data, String _target) {
		this.type = _type;
		this.data = _data;
		this.target = _target;
	}
	
}
