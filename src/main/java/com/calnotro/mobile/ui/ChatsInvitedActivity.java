/*
 * Asks for an email address, checks its format locally and sends a verify-email request through
 * the network layer. The reply arrives as a NETWORK_RESPONSE message in onMessageReceive, which
 * routes an SV_TRY_VERIFY_EMAIL_ACK to responseVerifyEmail. On success the keyboard is hidden, a
 * toast is shown and the screen closes. The keyboard opens on the email field the first time the
 * window gains focus.
 */
package com.calnotro.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.common.utils.ValidationUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SV_TRY_VERIFY_EMAIL_ACK;
import com.calnotro.mobile.nets.tcp.message.SV_TRY_VERIFY_EMAIL_REQ;

public class ChatsInvitedActivity extends BaseActivity {

	EditText edt_email;
	private boolean mIsFirstFocus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!mIsRestart) {
			setContentView(R.layout.activity_chats_invited);
			initCommonView();
		}
	}

	private void initCommonView() {
		// header
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.chat_invited_title));

		// body
		findViewById(R.id.btn_send).setOnClickListener(mClickListener);
		edt_email = (EditText) findViewById(R.id.edt_email);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !mIsFirstFocus) {
			mIsFirstFocus = true;
			edt_email.post(new Runnable() {
				@Override
				public void run() {
					sKeyboard.showKeyboard(edt_email);
				}
			});
		}
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_left:
				doBack();
				break;
			case R.id.btn_send:
				doSend();
				break;
			}
		}
	};

	private void doBack() {
		finish();
	}

	private void doSend() {
		String email = edt_email.getText().toString();
		// A badly formed address only shows a toast, and no request is sent.
		if (!ValidationUtils.checkEmail(email)) {
			ToastUtils.showToast(getString(R.string.chat_invited_error1));
		} else {
			// send
			requestVerifyEmail(email);
		}
	}

	// net

	private boolean requestVerifyEmail(String email) {
		// The loading indicator stays up until the matching ack reaches responseVerifyEmail, which
		// hides it whether or not the ack reports success.
		showLoading();
		SV_TRY_VERIFY_EMAIL_REQ req = new SV_TRY_VERIFY_EMAIL_REQ();
		req.email = email;
		// The request is sent targeted at this activity class with the ack type it expects back.
		return sNetwork.sendWithTarget(req, getClass(), SV_TRY_VERIFY_EMAIL_ACK.class);
	}

	private void responseVerifyEmail(SV_TRY_VERIFY_EMAIL_ACK res) {
		hideLoading();
		// On a failed ack the screen stays open with the entered address, and no message is shown
		// here.
		if (res.isSuccess()) {
			sKeyboard.hideKeyboard(edt_email);
			ToastUtils.showToast(getString(R.string.chat_invited_toast1));
			doBack();
		}
	}

	// receiver

	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;
			// Only SV_TRY_VERIFY_EMAIL_ACK is handled; every other message gets only the base
			// class handling above.
			if (res instanceof SV_TRY_VERIFY_EMAIL_ACK) {
				responseVerifyEmail((SV_TRY_VERIFY_EMAIL_ACK) res);
			}
		}
	}
}
