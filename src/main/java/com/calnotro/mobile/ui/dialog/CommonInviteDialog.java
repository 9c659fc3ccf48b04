/*
 * Offers four invitation choices (email, SMS, others and close) and reports the chosen one to an
 * optional OnDialogListener. onCreate dims the background, inflates the layout and calls
 * updateLayout. updateLayout tags each button with its BUTTON_* constant and attaches one shared
 * click listener. That listener reads the tag, dismisses the dialog and forwards the value, so the
 * close button is reported like any other choice.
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

public class CommonInviteDialog extends Dialog {

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables ( Public : 0 ~ )

	public final static int BUTTON_EMAIL = 1;	
	public final static int BUTTON_SMS = 2;	
	public final static int BUTTON_OTHERS = 3;
	/**
	 * Close is reported to the listener too, so a listener that acts only on 1 to 3 has to ignore
	 * 4 itself.
	 */
	public final static int BUTTON_CLOSE = 4;

	// == Listeners ==
	private OnDialogListener mListener;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors ( Public : 0 ~ )

	public CommonInviteDialog(Context context) {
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

		setContentView(R.layout.dialog_common_invite);

		////////////////////////////////////////////////////
		// Updating layout
		////////////////////////////////////////////////////

		updateLayout();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Event Methods ( Callback, Handler )
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// The unboxing cast needs every view bound to this listener to carry an Integer tag,
			// which updateLayout sets before attaching it.
			int type = (Integer) v.getTag();

			// Dismissal happens before dispatch, so the dialog is already closing when the
			// listener runs.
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

		Button btn_email = (Button) findViewById(R.id.btn_email);
		btn_email.setTag(BUTTON_EMAIL);
		btn_email.setOnClickListener(mClickListener);

		Button btn_sms = (Button) findViewById(R.id.btn_sms);
		btn_sms.setTag(BUTTON_SMS);
		btn_sms.setOnClickListener(mClickListener);

		Button btn_others = (Button) findViewById(R.id.btn_others);
		btn_others.setTag(BUTTON_OTHERS);
		btn_others.setOnClickListener(mClickListener);

		// The close control is an ImageButton, unlike the three text buttons, so it is cast to
		// that type.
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
