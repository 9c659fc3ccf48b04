/*
 * Payload for an incoming push: the constructor sets only context and isPush, leaving message,
 * data and sound null and badge zero until assigned.
 */
package com.calnotro.mobile.common.message.args;

import android.content.Context;

import org.json.JSONObject;

public class PushReceivedData {
	public Context context;
	public boolean isPush;
	public boolean isGCM;
	public String message;
	public JSONObject data;
	public String sound;
	public int badge;
	
	public PushReceivedData(Context context, boolean isPush) {
		this.context = context;
		this.isPush = isPush;
	}
}
