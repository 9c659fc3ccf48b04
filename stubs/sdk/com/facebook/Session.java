// Stand-in for the Facebook Android SDK 3.x com.facebook.Session. Facebook can't be reached from
// here, so a session is created and never opened: nobody is signed in.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {

    private static Session sActiveSession;

    private Session() {
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public SessionState getState() {
        return SessionState.CREATED;
    }

    public boolean isOpened() {
        return false;
    }

    /**
     * The login can't be shown, so the session stays as it was created and the callback is not called.
     */
    public void openForPublish(OpenRequest openRequest) {
    }

    /**
     * A session that never opened holds no token.
     */
    public void closeAndClearTokenInformation() {
    }

    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            return this;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
