/*
 * Keeps one shared instance holding the first context given and an optional listener; the listener
 * interface declares no methods, and neither the context nor the listener is used further.
 */
package com.calnotro.mobile.common.utils;

import android.content.Context;

public class KeyStoreHelper {

	private final String TAG = getClass().getSimpleName();

	private Context mContext;

	private OnKeyStoreListener mListener;

	private static KeyStoreHelper sInstance;

	public static synchronized KeyStoreHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new KeyStoreHelper(context);
		}
		return sInstance;
	}

	private KeyStoreHelper(Context context) {
		if (context != null) {
			mContext = context;
		}
	}
	
	public void setListener(OnKeyStoreListener listner) {
		mListener = listner;
	}

	public interface OnKeyStoreListener {

	}
}
