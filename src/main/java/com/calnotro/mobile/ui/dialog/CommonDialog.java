/*
 * A general message dialog with up to two buttons. It is configured through setters and built once
 * in onCreate, so setMessage, setSpannableMessage and the button-text setters must be called
 * before the dialog is first shown. updateLayout prefers the spannable message over the plain one
 * and shows a button only when its text is non-null. A click on a shown button closes the dialog
 * and passes BUTTON_YES for the left button or BUTTON_NO for the right one to the optional
 * OnDialogListener.
 */
package com.calnotro.mobile.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnotro.mobile.R;

public class CommonDialog extends Dialog {

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables ( Public : 0 ~ )

	public final static int BUTTON_YES = 1;
	public final static int BUTTON_NO = 2;

	// == Models ==
	private String mRightButtonText;
	/**
	 * A null text hides that button: the left text drives the BUTTON_YES button and the right text
	 * drives the BUTTON_NO button.
	 */
	private String mLeftButtonText;
	private String mMessage;
	/**
	 * When non-null, this replaces mMessage in the message view.
	 */
	private SpannableString mSpannableMessage;

	// == Listeners ==
	private OnDialogListener mListener;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors ( Public : 0 ~ )

	public CommonDialog(Context context) {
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

		setContentView(R.layout.dialog_common);

		////////////////////////////////////////////////////
		// Updating layout
		////////////////////////////////////////////////////

		updateLayout();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Event Methods ( Callback, Handler )

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Tags are set only on buttons that are shown, so a hidden button never reaches this
			// listener.
			int type = (Integer) v.getTag();

			switch (type) {
			/* 그외 그냥 dialog없어지게 */
			default: {
				// Every tag takes the default branch: the dialog closes first, then the tag is
				// reported.
				dismiss();
				dispatchOnClickEvent(type);
				break;
			}
			}
		}

	};

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods

	public void setDefaultButtonText() {
		// Fills both buttons with the resource texts: the left button gets the yes string and the
		// right button gets the no string. A later text setter call overrides either side.
		mRightButtonText = getContext().getResources().getString( R.string.dialog_default_button_no );
		mLeftButtonText = getContext().getResources().getString( R.string.dialog_default_button_yes );
	}
	
	public void setLeftButtonText(String text) {
		mLeftButtonText = text;
	}
	
	public void setRightButtonText(String text) {
		mRightButtonText = text;
	}

	public void setMessage(String value) {
		mMessage = value;
	}

	public void setSpannableMessage(SpannableString value) {
		mSpannableMessage = value;
	}

	public void setOnDialogListener(OnDialogListener listener) {
		mListener = listener;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods

	private void updateLayout() {

		////////////////////////////////////////////////////
		// 메세지 설정
		////////////////////////////////////////////////////

		TextView txt_message = (TextView) findViewById(R.id.txt_message);

		// Spannable text wins when both messages are set; with neither set, the view is given null
		// and shows no text.
		if (mSpannableMessage != null)
			txt_message.setText(mSpannableMessage);
		else
			txt_message.setText(mMessage);

		////////////////////////////////////////////////////
		// 좌/우 버튼 설정
		////////////////////////////////////////////////////

		Button btn_yes = (Button) findViewById(R.id.btn_yes);
		Button btn_no = (Button) findViewById(R.id.btn_no);
		View v_div = findViewById(R.id.v_div);

		// With no left text, the yes button and the divider disappear and the remaining no button
		// gets the round button drawable.
		if (mLeftButtonText == null) {
			btn_yes.setVisibility(View.GONE);
			v_div.setVisibility(View.GONE);
			btn_no.setBackgroundResource( R.drawable.shape_common_popup_round_button );
		} else {
			btn_yes.setText(mLeftButtonText);
			btn_yes.setTag( BUTTON_YES );
			btn_yes.setOnClickListener(mClickListener);
		}

		// The same rule applies to the right side. If both texts are null, both buttons and the
		// divider are gone and no button is left to click.
		if (mRightButtonText == null) {
			btn_no.setVisibility(View.GONE);
			v_div.setVisibility(View.GONE);
			btn_yes.setBackgroundResource( R.drawable.shape_common_popup_round_button );
		} else {
			btn_no.setText(mRightButtonText);
			btn_no.setTag( BUTTON_NO );
			btn_no.setOnClickListener(mClickListener);
		}
	}

	private void dispatchOnClickEvent(int which) {
		if (mListener != null) {
			mListener.onClick(which);
		}
	}
}
