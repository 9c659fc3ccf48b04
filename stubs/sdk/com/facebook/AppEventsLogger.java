// Stand-in for the Facebook Android SDK 3.x com.facebook.AppEventsLogger: logs no app events.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
