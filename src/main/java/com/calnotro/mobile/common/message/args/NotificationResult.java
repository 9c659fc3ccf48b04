/*
 * Notification payload; the no-argument constructor defaults isShow to true, while the other
 * constructor sets isShow explicitly along with pushType.
 */
package com.calnotro.mobile.common.message.args;

public class NotificationResult {

	public boolean isShow;
	public String postId;
	public String pushType;
	public String enteredRoom;
	
	public NotificationResult() {
		this.isShow = true;
	}
	
	public NotificationResult(boolean isShow, String pushType) {
		this.isShow = isShow;
		this.pushType = pushType;
	}
	
}
