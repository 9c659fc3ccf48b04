/*
 * Forwards each broadcast it receives to UIApplication as a NETWORK_CHANGED message with a null
 * payload, so listeners learn only that a change happened, not the new state.
 */
package com.calnotro.mobile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;

public class NetworkChangeReceiver extends BroadcastReceiver 
{
  private final String TAG = getClass().getSimpleName();

  @Override
  public void onReceive(final Context context, final Intent intent) 
  {
  	intent.getExtras();
  	
  	MessageManager.getInstance().send(MessageType.NETWORK_CHANGED, null, UIApplication.class);
  }
}
