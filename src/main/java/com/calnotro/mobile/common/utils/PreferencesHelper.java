package com.calnotro.mobile.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one named preferences file. Getters fall back to their default and writers return false
 * whenever mPrefs is null.
 */
public class PreferencesHelper {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;

	/** Shared Preferences storage */
	private SharedPreferences mPrefs;

	public PreferencesHelper(Context context, String settingName, int settingMode) {
		mContext = context;
		// settingMode is passed through unchanged.
		mPrefs = mContext.getSharedPreferences(settingName, settingMode);
	}

	/**
	 * read preference
	 * 
	 * @param setting
	 * @return setting value
	 */
	public String getPreferences(String setting) {
		if (mPrefs == null) {
			return "";
		}
		// A missing key reads as "", so a stored empty string can't be told apart from an absent
		// one.
		return mPrefs.getString(setting, "");

	}

	/**
	 * read boolean preference
	 * 
	 * @param setting
	 * @param defaultvalue
	 * @return setting value
	 */
	public boolean getPreferences(String setting, boolean defaultvalue) {
		if (mPrefs != null) {
			return mPrefs.getBoolean(setting, defaultvalue);
		}
		return defaultvalue;
	}

	/**
	 * read integer preference
	 * 
	 * @param setting
	 * @param defaultvalue
	 * @return setting value
	 */
	public int getPreferences(String setting, int defaultvalue) {
		if (mPrefs != null) {
			return mPrefs.getInt(setting, defaultvalue);
		}
		return defaultvalue;
	}

	/**
	 * read long preference
	 * 
	 * @param setting
	 * @param defaultvalue
	 * @return setting value
	 */
	public long getPreferences(String setting, long defaultvalue) {
		if (mPrefs != null) {
			return mPrefs.getLong(setting, defaultvalue);
		}
		return defaultvalue;
	}

	/**
	 * write preference
	 * 
	 * @param setting
	 * @param value
	 */
	public boolean savePreferences(String setting, String value) {
		if (mPrefs == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(setting, value);
		// commit() writes synchronously and blocks the calling thread; its result reports whether
		// the write reached storage.
		boolean success = editor.commit();
		return success;
	}

	/**
	 * write preference
	 * 
	 * @param setting
	 * @param value
	 *            (integer value)
	 */
	public boolean savePreferences(String setting, int value) {
		if (mPrefs == null) {
			return false;
		}
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(setting, value);
		boolean success = editor.commit();
		return success;
	}

	/**
	 * write preference
	 * 
	 * @param setting
	 * @param value
	 *            (long value)
	 */
	public boolean savePreferences(String setting, long value) {
		if (mPrefs == null) {
			return false;
		}
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(setting, value);
		boolean success = editor.commit();
		return success;
	}

	/**
	 * write preference
	 * 
	 * @param setting
	 * @param value
	 *            (boolean value)
	 */
	public boolean savePreferences(String setting, boolean value) {
		if (mPrefs == null) {
			return false;
		}
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(setting, value);
		boolean success = editor.commit();
		return success;
	}

	/**
	 * remove preference
	 * 
	 * @param setting
	 */
	public boolean removePreferences(String setting) {
		if (mPrefs == null) {
			return false;
		}
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(setting);
		boolean success = editor.commit();
		return success;
	}	
	
	/**
	 * remove all preferences
	 */
	public boolean removeAllPreferences() {
		if (mPrefs == null) {
			return false;
		}
		
		SharedPreferences.Editor editor = mPrefs.edit();
		// Clears every key in this preferences file, not only those written through this helper.
		editor.clear();
		boolean success = editor.commit();
		return success;
	}	
}
