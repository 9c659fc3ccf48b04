/*
 * Routes MessageData to listeners stored under a class's simple name, either at once on the
 * caller's thread (send methods) or later through a static Handler (post methods). Both paths end
 * in dispatchMessage: a non-null target reaches at most the one listener stored under that name,
 * and a null target reaches every listener in a copy of the map. The Handler always dispatches
 * through getInstance(), so posted messages go to the singleton's map even when posted from
 * another instance. Adding, removing and dispatching are synchronized on the instance.
 */
package com.calnotro.mobile.common.message;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageManager {
	
    private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private Map<String, OnMessageListener> mObserverMap;
	
	private static MessageManager sInstance;
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Any exception from dispatch or a listener is caught and logged.
			try {
				getInstance().dispatchMessage((MessageData)msg.obj);
			} catch(Exception e) {
				Log.e(MessageManager.class.getSimpleName(), "Message dispatch failed", e);
			}
			super.handleMessage(msg);
		}
	};
	
	public MessageManager() {
		mObserverMap = new HashMap<String, OnMessageListener>();
	}
	
	public synchronized static MessageManager getInstance() {
		if(sInstance == null)
			sInstance = new MessageManager();
		return sInstance;
	}
	
	public void init(Context context) {
		mContext = context;
	}
	
    /**
     * Add Message listener
     */
	public synchronized void addListener(Class<?> target, OnMessageListener listener) {
		// Keyed by simple name, so a second listener for the same class, or for a same-named class
		// in another package, replaces the first.
		String name = target.getSimpleName();
		mObserverMap.put(name, listener);
	}

    /**
     * Remove Message listener
     */
	public synchronized void removeListener(Class<?> target) {
		String name = target.getSimpleName();
		mObserverMap.remove(name);
	}
    
	public void sendAll(MessageType type) {
		sendAll(new MessageData(type, null, null));
	}
	
	public void sendAll(MessageType type, Object data) {
		sendAll(new MessageData(type, data, null));
	}
	
	private void sendAll(MessageData msg) {
		dispatchMessage(msg);
	}
	
	public void send(MessageType type, Object data, String target) {
		sendAll(new MessageData(type, data, target));
	}
	
	public void send(MessageType type, Object data, Class<?> target) {
		String targetName = target.getSimpleName();
		sendAll(new MessageData(type, data, targetName));
	}

	public void postAll(MessageType type) {
		postAll(new MessageData(type, null, null));
	}
	
	public void postAll(MessageType type, Object data) {
		postAll(new MessageData(type, data, null));
	}

	private void postAll(MessageData msg) {
		// obtainMessage takes a Message from the pool, and sendMessage only queues it, so dispatch
		// happens later on the Handler's looper thread, not inside this call.
		Message m = mHandler.obtainMessage();
		m.obj = msg;
		mHandler.sendMessage(m);
	}
	
	public void post(MessageType type, Object data, String target) {
		postAll(new MessageData(type, data, target));
	}
	
	public void post(MessageType type, Object data, Class<?> target) {
		String targetName = target.getSimpleName();
		postAll(new MessageData(type, data, targetName));
	}
	
	public synchronized void dispatchMessage(MessageData message) {
		if(message.target != null) {
			// A target with no registered listener is dropped without any error.
			OnMessageListener listener = mObserverMap.get(message.target);
			if(listener != null)
				listener.onMessageReceive(message);
		} else {
            // Iterates a copy because a listener may add or remove listeners while dispatch runs;
            // the lock is reentrant, so changing the live map mid-loop would throw
            // ConcurrentModificationException.
            Map<String, OnMessageListener> observerMap = new HashMap<String, OnMessageListener>(mObserverMap);
            Iterator<String> it = observerMap.keySet().iterator();
            // Keeps only the first RuntimeException so one failing listener doesn't stop the
            // others; it is rethrown once all have run.
            RuntimeException failure = null;
            while(it.hasNext()) {
                String key = it.next();
                OnMessageListener listener = observerMap.get(key);
                if(listener != null) {
                    try {
                        listener.onMessageReceive(message);
                    } catch(RuntimeException e) {
                        if(failure == null)
                            failure = e;
                    }
                }
            }
            if(failure != null)
                throw failure;
		}
	}
	
}
