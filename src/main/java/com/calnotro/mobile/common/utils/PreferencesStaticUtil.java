package com.calnotro.mobile.common.utils;

import android.content.Context;

/**
 * Static access to long values in one preference file, for callers that hold no helper.
 */
public class PreferencesStaticUtil {

    private static final String PREF_NAME = "PreferencesStaticUtilPref";
    private static final int PREF_MODE = Context.MODE_PRIVATE;

    public static void putPreferences(Context context, String key, long value) {
        PreferencesHelper prefs = new PreferencesHelper(context, PREF_NAME, PREF_MODE);
        prefs.savePreferences(key, value);
    }

    public static long getPreferences(Context context, String key, long defaultValue) {
        PreferencesHelper prefs = new PreferencesHelper(context, PREF_NAME, PREF_MODE);
        return prefs.getPreferences(key, defaultValue);
    }
}
