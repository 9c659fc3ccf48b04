/*
 * Callback that MessageManager invokes with each MessageData routed to the registered name.
 */
package com.calnotro.mobile.common.message;

public interface OnMessageListener {
	public void onMessageReceive(MessageData data);
}
