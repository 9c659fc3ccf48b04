/*
 * Shows a single image gallery in a non-focusable PopupWindow at the bottom of the screen, with a
 * menu bar above it and a close button. Picks from ImageGalleryView are forwarded to the listener
 * given to setListener. That listener is read only at click time, so it may be set before or after
 * inflation. The popup's total height is the requested gallery height plus the menu's measured
 * height.
 */
package com.calnotro.mobile.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.calnotro.mobile.R;
import com.calnotro.mobile.ui.view.ImageGalleryView;

public class ImageGalleryPopup extends RelativeLayout {
	protected final String TAG = getClass().getSimpleName();
	private int mMenuHeight;
	private PopupWindow mPopupWindow;
	private OnImageGalleryPopupListener mListener;
	View rl_menu, btn_camera;
	
	public interface OnImageGalleryPopupListener {
		public void onItemClick(String path);
	}
	
	public ImageGalleryPopup(Context context) {
		super(context);
		initialize();
	}
	
	public ImageGalleryPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	public ImageGalleryPopup(Context context, AttributeSet attrs) {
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
	
	private void initialize() {
		mPopupWindow = new PopupWindow(getContext());
		mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setContentView(this);
		mPopupWindow.setFocusable(false);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}
	
	private void initComponents() {
		rl_menu = findViewById(R.id.rl_menu);
		// Measured without constraints to learn its natural height once, so show() can add it; a
		// 48px menu and a 300px request give a 348px popup.
		rl_menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		mMenuHeight = rl_menu.getMeasuredHeight();
		
		findViewById(R.id.btn_image).setSelected(true);
		findViewById(R.id.btn_close).setOnClickListener(mClickListener);
		
		btn_camera = findViewById(R.id.btn_camera);
		// The camera button starts hidden; hideCameraButton repeats this after inflation.
		btn_camera.setVisibility(View.GONE);
		
		ImageGalleryView imageGalleryView = (ImageGalleryView)findViewById(R.id.imageGalleryView);
		imageGalleryView.setListener(new ImageGalleryView.OnImageGalleryListener() {
			@Override
			public void onItemClick(String picture) {
				// The listener is null until setListener is called, and clicks before that are
				// dropped.
				if(mListener != null) mListener.onItemClick(picture);
			}
		});
	}
	
	public void show(View v, int height) {
		// The height is applied only when the popup is hidden; showing again while visible keeps
		// the old height.
		if(!mPopupWindow.isShowing()) {
			int total = mMenuHeight + height;
			mPopupWindow.setHeight(total);
			mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}
	
	public void hide() {
		if(mPopupWindow.isShowing()) mPopupWindow.dismiss();
	}
	
	public void setListener(OnImageGalleryPopupListener listener) {
		this.mListener = listener;
	}
	
	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}
	
	public void hideCameraButton() {
		btn_camera.setVisibility(View.GONE);
	}
	
	/**
	 * Click Listener.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_close:	hide();	break;
			}
		}
	};
}
