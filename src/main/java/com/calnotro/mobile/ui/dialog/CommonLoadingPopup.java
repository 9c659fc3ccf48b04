/*
 * Full-screen loading overlay: a RelativeLayout that wraps itself in a PopupWindow sized to the
 * display and shows an animated image with an optional message. The window is set up in the
 * constructor, while the image and text views are looked up in onFinishInflate. As a result, show
 * and hide work only on an instance inflated from a layout that contains img_loading and
 * txt_loading. show starts the image's background AnimationDrawable after the popup appears, and
 * hide stops it before dismissing.
 */
package com.calnotro.mobile.ui.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.DeviceUtils;

public class CommonLoadingPopup extends RelativeLayout {
	protected final String TAG = getClass().getSimpleName();

	private PopupWindow mPopupWindow;

	View img_loading;
	TextView txt_loading;

	public CommonLoadingPopup(Context context) {
		super(context);

		initialize();
	}

	public CommonLoadingPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize();
	}

	public CommonLoadingPopup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		try {
			// Failures while looking up children are printed and swallowed, which leaves
			// img_loading or txt_loading null for later calls.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialize() {
		// The popup is sized to the whole display, ColorDrawable(0) gives it a transparent
		// background, and the non-focusable setting keeps focus with the window below.
		mPopupWindow = new PopupWindow(getContext());
		DisplayMetrics screenSize = DeviceUtils.getDisplaySize(getContext());

		mPopupWindow.setWidth(screenSize.widthPixels);
		mPopupWindow.setHeight(screenSize.heightPixels);

		mPopupWindow.setContentView(this);
		mPopupWindow.setFocusable(false);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	private void initComponents() {
		img_loading = findViewById(R.id.img_loading);
		txt_loading = (TextView) findViewById(R.id.txt_loading);
		txt_loading.setVisibility(View.GONE);
	}

	public void show(View parent, String message) {
		// A show call while the popup is visible is ignored, so it does not replace the message
		// already on screen.
		if (!mPopupWindow.isShowing()) {
			// A null or empty message hides the text line; any other message is set and made
			// visible.
			if (TextUtils.isEmpty(message)) {
				txt_loading.setVisibility(View.GONE);
			} else {
				txt_loading.setText(message);
				txt_loading.setVisibility(View.VISIBLE);
			}

			mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

			// The image's background must be an AnimationDrawable, or this cast throws.
			AnimationDrawable loadingAnimation = (AnimationDrawable) img_loading.getBackground();
			loadingAnimation.start();
		}
	}

	public void hide() {
		if (mPopupWindow.isShowing()) {
			AnimationDrawable loadingAnimation = (AnimationDrawable) img_loading.getBackground();
			if (loadingAnimation.isRunning())
				loadingAnimation.stop();

			mPopupWindow.dismiss();
		}
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}
}
