/*
 * Presents share targets (Facebook, Weibo and others) plus close, and reports the choice to an
 * optional OnDialogListener. onCreate dims the screen, inflates the layout, fetches the
 * DataManager singleton and then calls updateLayout. updateLayout tags each clickable view with a
 * BUTTON_* constant, binds one shared click listener and uses DataManager.isChina() to decide
 * which share buttons are visible. Any click closes the dialog and forwards the tag value.
 */
package com.calnotro.mobile.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.DataManager;

public class CommonShareDialog extends Dialog {

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables ( Public : 0 ~ )

	public final static int BUTTON_FACEBOOK = 1;	
	public final static int BUTTON_WEIBO = 2;	
	public final static int BUTTON_OTHERS = 3;
	public final static int BUTTON_CLOSE = 4;
	
	// == Models ==
	private DataManager mData;

	// == Listeners ==
	private OnDialogListener mListener;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors ( Public : 0 ~ )

	public CommonShareDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		////////////////////////////////////////////////////
		// 배경 어두워지게
		////////////////////////////////////////////////////

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// FLAG_DIM_BEHIND with dimAmount 0.6 darkens the screen behind the dialog by 60 percent.
		lpWindow.dimAmount = 0.6f;
		getWindow().setAttributes(lpWindow);

		////////////////////////////////////////////////////
		// Dialog 창 설정
		////////////////////////////////////////////////////

		setContentView(R.layout.dialog_common_share);
		
		////////////////////////////////////////////////////
		// Initialize componetns
		////////////////////////////////////////////////////
		
		mData = DataManager.getInstance();

		////////////////////////////////////////////////////
		// Updating layout
		////////////////////////////////////////////////////

		updateLayout();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Event Methods ( Callback, Handler )
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Every view bound here, the root layout included, carries an Integer tag, which this
			// unboxing cast needs.
			int type = (Integer) v.getTag();

			dismiss();
			dispatchOnClickEvent(type);
		}
		
	};
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	
	public void setOnDialogListener(OnDialogListener listener) {
		mListener = listener;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods 

	private void updateLayout() {

		// The root layout is tagged BUTTON_CLOSE, so a tap on it outside the buttons is reported
		// exactly like the close button.
		View rl_root = findViewById( R.id.rl_root );
		rl_root.setTag(BUTTON_CLOSE);
		rl_root.setOnClickListener(mClickListener);
		
		////////////////////////////////////////////////////
		// 버튼 설정
		////////////////////////////////////////////////////

		Button btn_facebook = (Button) findViewById(R.id.btn_facebook);
		btn_facebook.setTag(BUTTON_FACEBOOK);
		btn_facebook.setOnClickListener(mClickListener);

		Button btn_weibo = (Button) findViewById(R.id.btn_weibo);
		btn_weibo.setTag(BUTTON_WEIBO);
		btn_weibo.setOnClickListener(mClickListener);

		Button btn_others = (Button) findViewById(R.id.btn_others);
		btn_others.setTag(BUTTON_OTHERS);
		btn_others.setOnClickListener(mClickListener);

		ImageButton btn_close = (ImageButton) findViewById(R.id.btn_close);
		btn_close.setTag(BUTTON_CLOSE);
		btn_close.setOnClickListener(mClickListener);
		
		// When isChina() is true, both Facebook and Weibo are hidden, leaving others and close;
		// otherwise Facebook is shown. Weibo is hidden in both branches, so its button cannot be
		// clicked.
		if( mData.isChina() ) {
			btn_facebook.setVisibility(View.GONE);
			btn_weibo.setVisibility(View.GONE);
		}
		else {
			btn_facebook.setVisibility(View.VISIBLE);
			btn_weibo.setVisibility(View.GONE);
		}
	}

	private void dispatchOnClickEvent(int which) {
		// With no listener set, a click only closes the dialog.
		if (mListener != null) {
			mListener.onClick(which);
		}
	}

}
