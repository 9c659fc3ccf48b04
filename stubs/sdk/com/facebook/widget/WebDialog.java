// Stand-in for the Facebook Android SDK 3.x com.facebook.widget.WebDialog. Facebook's feed page
// can't be reached from here, so the dialog shows nothing.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

public class WebDialog {

    private WebDialog() {
    }

    public void show() {
    }

    public static class FeedDialogBuilder {

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
        }

        public WebDialog build() {
            return new WebDialog();
        }
    }
}
