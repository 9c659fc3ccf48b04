/*
 * Drives a Facebook SDK login for publishing and then fetches the signed-in user's profile.
 * requestLogin opens a session whose status callback fires an async /me request once the state is
 * OPENED. That request's callback stores the user in mUser and reports success or failure to the
 * listener given to the latest requestLogin. The hosting activity must forward its
 * onActivityResult here so the active session can finish the login flow.
 */
package com.calnotro.mobile.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;

public class FacebookHelper {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	private GraphUser mUser;
	private OnStatusListener mStatusListener;

	private static FacebookHelper sInstance;

	/**
	 * The first context passed is kept for the life of the shared instance; later contexts are
	 * ignored.
	 */
	public static FacebookHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FacebookHelper(context);
		}
		return sInstance;
	}

	public FacebookHelper(Context context) {
		if (context != null) {
			mContext = context;
		}
	}

	public Session requestLogin(boolean allow_show_ui, String[] permissions,
			OnStatusListener listener) {
		Session session = null;
		mStatusListener = listener;

		// The stored context must be an Activity, since both the login request and the session are
		// built on it.
		Activity activity = (Activity) mContext;

		/*
		 * Build open request for login UI
		 */
		Session.OpenRequest oRequest = new Session.OpenRequest(activity);
		oRequest.setPermissions(Arrays.asList(permissions));
		oRequest.setCallback(mFacebookStatusCallback);

		session = new Session.Builder(activity).build();
		// Without a cached token and without permission to show UI, no session is opened or made
		// active, and null is returned.
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allow_show_ui) {
			Session.setActiveSession(session);
			session.openForPublish(oRequest);
		} else {
			session = null;
		}
		return session;
	}

	public void requestLogout() {
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
		}
	}

	public GraphUser getUser() {
		return mUser;
	}

	private Session.StatusCallback mFacebookStatusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception excep) {
			if (state == SessionState.OPENED) {
				Request request = Request.newMeRequest(session,
						mFacebookGraphUserCallback);
				if (request != null) {
					request.executeAsync();
				}
			}
		}
	};

	private Request.GraphUserCallback mFacebookGraphUserCallback = new Request.GraphUserCallback() {
		@Override
		public void onCompleted(GraphUser user, Response response) {
			mUser = user;
			if (user != null) {
				dispatchLoginEvent(true);
			} else {
				dispatchLoginEvent(false);
			}
		}
	};

	private void dispatchLoginEvent(boolean isLogin) {
		if (mStatusListener != null) {
			mStatusListener.onLogin(isLogin);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reading the active session here assumes requestLogin has already set one.
		Session.getActiveSession().onActivityResult((Activity) mContext,
				requestCode, resultCode, data);
	}

	public interface OnStatusListener {
		void onLogin(boolean isLogin);
	}
}
