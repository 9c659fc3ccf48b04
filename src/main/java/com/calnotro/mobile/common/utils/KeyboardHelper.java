/*
 * Tracks soft-keyboard visibility and height for the current activity by watching global layout
 * changes of its decor view. init must run first, since it sets the context, the preferences
 * store, the stored height (400 by default) and the status bar height. setActivity then moves the
 * layout listener to the new activity. Each visibility change is broadcast as KEYBOARD_CHANGE
 * through MessageManager unless events are disabled, and the height seen when the keyboard opens
 * is persisted.
 */
package com.calnotro.mobile.common.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;

public class KeyboardHelper {

	private final String TAG = getClass().getSimpleName();

	private static final String PREF_NAME = "KeyboardHelperPref";
	private static final String PREF_KEYBOARD_HEIGHT = "KEYBOARD_HEIGHT";
	private static final int PREF_MODE = Context.MODE_PRIVATE;

	private Context mContext;
	private Activity mActivity;
	private PreferencesHelper mPrefs;
	private View mView;

	private int mHeight;
	private boolean mIsVisible;
	private int mStatusHeight;
	private boolean mIsEventEnable;

	private static KeyboardHelper sInstance;

	public static synchronized KeyboardHelper getInstance() {
		if (sInstance == null) {
			sInstance = new KeyboardHelper();
		}
		return sInstance;
	}

	private KeyboardHelper() {

	}

	public void init(Context context) {
		mContext = context;
		mPrefs = new PreferencesHelper(context, PREF_NAME, PREF_MODE);
		mHeight = mPrefs.getPreferences(PREF_KEYBOARD_HEIGHT, 400);
		Resources res = context.getResources();
		int resourceId = res.getIdentifier("status_bar_height", "dimen",
				"android");
		if (resourceId > 0) {
			mStatusHeight = res.getDimensionPixelSize(resourceId);
		}
		mIsEventEnable = true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setActivity(Activity activity) {
		if (activity != null) {
			mActivity = activity;
		}

		// The listener is detached from the previous decor view first so only one window reports;
		// API 16 renamed the removal method, hence the branch.
		if (mView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mView.getViewTreeObserver().removeOnGlobalLayoutListener(
						mGlobalLayoutListener);
			} else {
				mView.getViewTreeObserver().removeGlobalOnLayoutListener(
						mGlobalLayoutListener);
			}
		}

		mView = activity.getWindow().getDecorView();
		mView.getViewTreeObserver().addOnGlobalLayoutListener(
				mGlobalLayoutListener);
	}

	public boolean isVisible() {
		return mIsVisible;
	}

	private void saveHeight(int height) {
		if (mHeight != height) {
			mHeight = height;
			mPrefs.savePreferences(PREF_KEYBOARD_HEIGHT, height);
		}
	}

	public int getHeight() {
		return mHeight;
	}

	public void setEventEnable(boolean isEnable) {
		mIsEventEnable = isEnable;
	}

	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			mView.getWindowVisibleDisplayFrame(r);
			int screenHeight = mView.getRootView().getHeight();

			// Equals the screen height minus the visible frame height minus the status bar. With a
			// 1920 px root, a 75 px status bar and a frame spanning 75..1120, the difference is
			// 1920 - (1120 - 0) = 800.
			int heightDifference = screenHeight - (r.bottom - (r.top - mStatusHeight));

			// More than a quarter of the root height counts as open: 800 > 480 here, while a fully
			// visible frame gives 0.
			boolean isVisible = (heightDifference > screenHeight / 4);
			if (mIsVisible != isVisible) {
				if (isVisible) {
					// The height is recorded only when the keyboard turns visible, and saveHeight
					// skips the write when the value is unchanged.
					saveHeight(heightDifference);
				}

				if (mIsEventEnable) {
					MessageManager.getInstance().sendAll(
							MessageType.KEYBOARD_CHANGE, isVisible);
				}

			}
			// Updated on every layout pass so the next pass compares against the latest state.
			mIsVisible = isVisible;
		}
	};

	public interface OnKeyboardListener {
		public void onKeyboardChanged(boolean isShown);
	}

	public void showKeyboard(View view) {
		try {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void hideKeyboard(View view) {
		try {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void hideKeyboard(Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			View view = activity.getCurrentFocus();

			if (view == null) {
				// With no focused view, a new unattached View gives the hide call a view to take a
				// window token from.
				view = new View(activity);
			}

			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
