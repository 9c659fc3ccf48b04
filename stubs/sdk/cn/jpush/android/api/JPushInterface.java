// Stand-in for the JPush Android client's cn.jpush.android.api.JPushInterface. No JPush server is
// reached: init() makes a registration id on this machine and keeps it, with the stopped flag, in
// SharedPreferences.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static final String PREFERENCES = "cn.jpush.android";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_STOPPED = "push_stopped";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (!prefs.contains(PROPERTY_REG_ID)) {
            prefs.edit().putString(PROPERTY_REG_ID, UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    public static boolean isPushStopped(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_STOPPED, false);
    }

    public static void resumePush(Context context) {
        getPreferences(context).edit().putBoolean(PROPERTY_STOPPED, false).commit();
    }

    public static void stopPush(Context context) {
        getPreferences(context).edit().putBoolean(PROPERTY_STOPPED, true).commit();
    }

    /**
     * The id made by init(), or "" before init() has run.
     */
    public static String getRegistrationID(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
