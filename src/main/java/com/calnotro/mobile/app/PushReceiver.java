/*
 * Makes the GCM broadcast receiver hand incoming push intents to GCMIntentService.
 */
package com.calnotro.mobile.app;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PushReceiver 	extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return GCMIntentService.class.getName();
	}
}
