/*
 * Offers a messenger invite, an SMS invite or close, and reports the choice to an optional
 * OnDialogListener. onCreate dims the screen, inflates the layout and calls updateLayout.
 * updateLayout stores a BUTTON_* constant as each button's tag and attaches one shared click
 * listener. On click, the listener unboxes the tag, dismisses the dialog and forwards the value,
 * close included.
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

public class CommonMemberInviteDialog extends Dialog {

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables ( Public : 0 ~ )

	public final static int BUTTON_MESSENGER = 1;	
	public final static int BUTTON_SMS = 2;	
	/**
	 * Close uses 4, the same value as CommonInviteDialog.BUTTON_CLOSE; this class defines no
	 * constant for 3.
	 */
	public final static int BUTTON_CLOSE = 4;

	// == Listeners ==
	private OnDialogListener mListener;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors ( Public : 0 ~ )

	public CommonMemberInviteDialog(Context context) {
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
		// FLAG_DIM_BEHIND with dimAmount 0.5 darkens the screen behind the dialog by half.
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);

		////////////////////////////////////////////////////
		// Dialog 창 설정
		////////////////////////////////////////////////////

		setContentView(R.layout.dialog_member_invite);

		////////////////////////////////////////////////////
		// Updating layout
		////////////////////////////////////////////////////

		updateLayout();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Event Methods ( Callback, Handler )
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Every view bound to this listener needs an Integer tag, or the unboxing cast throws.
			int type = (Integer) v.getTag();

			// The dialog is dismissed before the listener is told, for every button alike.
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

		////////////////////////////////////////////////////
		// 버튼 설정
		////////////////////////////////////////////////////

		Button btn_email = (Button) findViewById(R.id.btn_messenger);
		// This variable holds the messenger button, which is tagged BUTTON_MESSENGER.
		btn_email.setTag(BUTTON_MESSENGER);
		btn_email.setOnClickListener(mClickListener);

		Button btn_sms = (Button) findViewById(R.id.btn_sms);
		btn_sms.setTag(BUTTON_SMS);
		btn_sms.setOnClickListener(mClickListener);

		ImageButton btn_close = (ImageButton) findViewById(R.id.btn_close);
		btn_close.setTag(BUTTON_CLOSE);
		btn_close.setOnClickListener(mClickListener);
	}

	private void dispatchOnClickEvent(int which) {
		// With no listener set, a click only closes the dialog.
		if (mListener != null) {
			mListener.onClick(which);
		}
	}

}
