// Stand-in for the Facebook Android SDK 3.x com.facebook.Request. Nothing reaches the Graph API:
// a "me" request answers that nobody is signed in.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

    private final GraphUserCallback mCallback;

    private Request(GraphUserCallback callback) {
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        if (mCallback != null) {
            mCallback.onCompleted(null, new Response());
        }
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
