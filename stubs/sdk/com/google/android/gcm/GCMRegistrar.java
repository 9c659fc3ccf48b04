// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (Google Cloud Messaging).
// No Google service is reached: register() makes a registration id on this machine, keeps it in
// SharedPreferences and hands it to the app's GCMBroadcastReceiver the way the GCM service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Every device here can take a registration.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The manifest's receiver is looked up when a registration is delivered.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * The stored registration id, or "" when the app has not registered yet.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Makes a new registration id, stores it and delivers the REGISTRATION callback to the app's
     * GCMBroadcastReceiver, which passes it to the app's GCMBaseIntentService.
     */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();

        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);

        // The real service delivers this with a permission that only it holds, so the receiver is
        // found in the manifest and called in process.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            try {
                GCMBroadcastReceiver receiver = (GCMBroadcastReceiver) context.getClassLoader()
                        .loadClass(info.activityInfo.name)
                        .newInstance();
                receiver.onReceive(context, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
