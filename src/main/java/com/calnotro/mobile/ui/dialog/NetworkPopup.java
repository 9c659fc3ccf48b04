/*
 * Shows a network-state banner by adding itself straight to the WindowManager as a full-width,
 * non-focusable application window at the top of the screen. mIsAdded tracks whether the view is
 * in the window, so show and hide can be called repeatedly without adding or removing it twice.
 * Tapping the banner opens the Wi-Fi settings screen.
 */
package com.calnotro.mobile.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotro.mobile.R;

public class NetworkPopup extends RelativeLayout {
	protected final String TAG = getClass().getSimpleName();
	private boolean mIsAdded;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	ImageView img_state;
	TextView txt_state;
	
	public NetworkPopup(Context context) {
		super(context);
		initialize();
	}
	
	public NetworkPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	public NetworkPopup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			initComponents();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// This runs after every detach, including one caused by hide() itself; mIsAdded is already
		// false then, so no second removal happens.
		hide();
	}
	
	private void initialize() {
		mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		mWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mWindowParams.gravity = Gravity.TOP;
	}
	
	private void initComponents() {
		ViewGroup rl_popup = (ViewGroup)findViewById(R.id.rl_popup);
		img_state = (ImageView)findViewById(R.id.img_state);
		txt_state = (TextView)findViewById(R.id.txt_state);
		rl_popup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getContext().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				}
				catch (Exception e) { }
			}
		});
	}
	
	public void show(String message) {
		// The text is set only when the banner is first added; a call while it is already shown
		// keeps the earlier message.
		if(!mIsAdded) {
			mIsAdded = true;
			mWindowManager.addView(this, mWindowParams);
			
			txt_state.setText(message);
		}
	}
	
	public void hide() {
		if(mIsAdded) {
			mIsAdded = false;
			mWindowManager.removeView(this);
		}
	}
	
	public void showAndAutoHide() {
	}
}
