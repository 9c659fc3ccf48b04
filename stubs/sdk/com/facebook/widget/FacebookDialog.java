// Stand-in for the Facebook Android SDK 3.x com.facebook.widget.FacebookDialog. There is no
// Facebook app here, so the share dialog reports that it can't be presented.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FacebookDialog {

    private FacebookDialog() {
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    /**
     * Starts nothing, unlike the SDK, which opens the Facebook app's share screen.
     */
    public PendingCall present() {
        return new PendingCall();
    }

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static class PendingCall {

        private PendingCall() {
        }
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        /**
         * Setters drop their argument; the SDK's builder keeps it for the share.
         */
        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
