/*
 * Receives push events from the GCM base service and forwards them to UIApplication through the
 * shared MessageManager. An incoming message has its extras scanned for a CMD key. Unless that key
 * equals RST_FULL, the alert, sound, badge and optional JSON data extras are copied into a
 * PushReceivedData and sent as PUSH_RECEIVED. Registration and unregistration both send
 * PUSH_REGISTERED, with the new id or an empty id respectively. Errors are only logged.
 */
package com.calnotro.mobile.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.PushReceivedData;
import com.calnotro.mobile.common.message.args.PushRegisteredData;
import com.calnotro.mobile.common.utils.Debug;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Resolved when the class is first loaded, so UIApplication.getInstance() must already return
	 * a live instance at that point.
	 */
	public static final String GCM_PROJECT_ID = UIApplication.getInstance().getString(R.string.google_project_id);
    public static final AtomicInteger NOTIFICATION_ID = new AtomicInteger();

    private final String TAG = getClass().getSimpleName();

    public MessageManager mManager = MessageManager.getInstance();

	/**
	 * Uses the project id from resources as the GCM sender id.
	 */
	public GCMIntentService() {
		this(GCM_PROJECT_ID);
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String cmd;
		boolean rst_full = false;

		Bundle bundle = intent.getExtras();
		// Every extra is stringified, but only the value under CMD is checked, and a value of
		// RST_FULL suppresses the whole notification path below.
		for (String key : bundle.keySet()) {

			String payload = bundle.get(key).toString();
			if ("CMD".equals(key)) {
				cmd = payload;
				if ("RST_FULL".equals(cmd)) {
					try {
						rst_full = true;
					} catch (Exception e) {
					}
				}
			}
		}

		// A "CMD=RST_FULL" push is not delivered as a notification
		if (!rst_full) {
            String message = "";
            String sound = "";
            int badge = 0;

            if(bundle.containsKey("alert"))
                message = bundle.getString("alert");
            if(bundle.containsKey("sound"))
                sound = bundle.getString("sound");
            // A badge that is not a number is logged and leaves badge at 0, so "abc" ends up as 1
            // after the check below, while "5" stays 5.
            if(bundle.containsKey("badge")) {
                String countStirng = bundle.getString("badge");
                try {
                    badge = Integer.valueOf(countStirng);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Zero is never forwarded: a push with no badge, a badge of "0" or an unparsable badge
            // still counts as one.
            if(badge == 0)
                badge = 1;

            PushReceivedData args = new PushReceivedData(context, true);
            args.isGCM = true;
            args.message = message;
            args.sound = sound;
            args.badge = badge;
            // Invalid JSON in the data extra is logged and leaves args.data unset, and the push is
            // still sent.
            if(bundle.containsKey("data")){
                String data = bundle.getString("data");
                if(data != null){
                    try {
                        args.data = new JSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            mManager.send(MessageType.PUSH_RECEIVED, args, UIApplication.class);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Debug.d(TAG, "on_error. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String registeredId) {
		Debug.d(TAG, "onRegistered. regId : " + registeredId);
    
    PushRegisteredData args = new PushRegisteredData(true);
    args.registeredId = registeredId;
    mManager.send(MessageType.PUSH_REGISTERED, args, UIApplication.class);
	}

	@Override
	protected void onUnregistered(Context context, String registeredId) {
		Debug.d(TAG, "onUnregistered. regId : " + registeredId);
    
    // Unregistration reuses PUSH_REGISTERED and signals itself through an empty registered id.
    PushRegisteredData args = new PushRegisteredData(true);
    args.registeredId = "";
    mManager.send(MessageType.PUSH_REGISTERED, args, UIApplication.class);
	}
}
