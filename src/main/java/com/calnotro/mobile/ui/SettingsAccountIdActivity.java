/*
 * Replaces the user's existing account ID with a new one. The field is prefilled with the current
 * ID, and each edit is checked locally, rejected if equal to the current ID, then checked against
 * the server. An "available" reply for the text still in the field enables done. Confirming the
 * dialog deletes the old contact, then issues the new one from the field text. Success stores it
 * in sUser and closes the screen.
 */
package com.calnotro.mobile.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ValidationUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SB_DELETE_MY_CONTACT_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_DELETE_MY_CONTACT_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_GET_CONTACT_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_GET_CONTACT_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_ISSUE_MY_NEW_CONTACT_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_ISSUE_MY_NEW_CONTACT_REQ;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsAccountIdActivity extends BaseActivity {
	Button btn_right;
	EditText edt_id;
	TextView txt_message;
	
	/**
	 * Set once the old contact is deleted; doBack then returns RESULT_OK so the parent redraws.
	 * Otherwise the Activity default, RESULT_CANCELED, is returned.
	 */
	boolean mIsChange;
	
	/**
	 * Ensures the keyboard is shown only the first time the window gains focus.
	 */
	private boolean mIsFirstFocus;

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_left:
				doBack();
				break;
			case R.id.btn_header_right:
				doPost();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!mIsRestart) {
			setContentView(R.layout.activity_settings_account_id);

			initCommonView();
			initEditView();
		}
	}
	
	private void initCommonView() {
		// Left Button
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		
		// Title
		TextView txt_title = (TextView)findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.setting_account_someid_title));
		
		// Right Button
		btn_right = (Button)findViewById(R.id.btn_header_right);
		btn_right.setText(getString(R.string.setting_account_someid_done));
		btn_right.setOnClickListener(mClickListener);
		btn_right.setEnabled(false);
		
		// Common
		txt_message = (TextView)findViewById(R.id.txt_message);
	}
	
	private void initEditView() {
		// ID
		edt_id = (EditText)findViewById(R.id.edt_id);
		edt_id.setText(sUser.getAccountId());
		// The text is set before the watcher is added, so the prefill triggers no validation, and
		// the cursor is placed at the end.
		edt_id.setSelection((edt_id.getText()).length());
		edt_id.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btn_right.setEnabled(false);
				checkIdValidation();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do Nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Do Nothing
			}
		});

		// Filter
		InputFilter lengthFilter = new InputFilter.LengthFilter(32);
		// Same filtering as the create screen: any inserted chunk with a character other than an
		// ASCII letter or digit is dropped whole.
		InputFilter charFilter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start,
					                   int end, Spanned dest, int dstart, int dend) {

				String pattern = "^[a-zA-Z0-9]*$";
				Pattern ps = Pattern.compile(pattern);
                Matcher ms = ps.matcher(source);
                if (!ms.matches()) {
                    return "";
                }
				return null;
			}
		};
		edt_id.setFilters(new InputFilter[]{lengthFilter, charFilter});
		edt_id.setPrivateImeOptions("defaultInputmode=english;");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus && !mIsFirstFocus) {
			mIsFirstFocus = true;
			
			edt_id.post(new Runnable() {
				public void run() {
					sKeyboard.showKeyboard(edt_id);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		doBack();
	}
	
	private void doBack() {
		if (mIsChange) {
			setResult(RESULT_OK);
		}
		finish();
	}
	
	/**
	 * Only which == 1 starts the change; any other value leaves everything as it was.
	 */
	private void doPost() {
		CommonDialog dialog = new CommonDialog(SettingsAccountIdActivity.this);
		String message = getString(R.string.setting_account_someid_dialog);
		dialog.setMessage(message);
		dialog.setDefaultButtonText();
		dialog.setOnDialogListener(new OnDialogListener() {
			public void onClick(int which) {
				switch (which) {
				case 1:
					String oldId = sUser.getAccountId();
					// The old ID is deleted first, and the new ID is issued from
					// responseDeleteMyContact using the field text at that moment.
					requestDeleteMyContact(oldId);
					break;
				}
			}
		});
		dialog.show();
	}
	
	private void checkIdValidation() {
		// Setting
		String id = edt_id.getText().toString();
		if (TextUtils.isEmpty(id)) {
			txt_message.setText("");
			int color = getResources().getColor(R.color.account_id_empty);
			txt_message.setTextColor(color);
			return;
		}
		if (!ValidationUtils.checkSomeId(id)) {
			txt_message.setText(getString(R.string.setting_account_someid_no));
			int color = getResources().getColor(R.color.account_id_fail);
			txt_message.setTextColor(color);
			return;
		}

		// 기존 아이디와 동일한 상태인지 체크
		String oldId = sUser.getAccountId();
		// Re-entering the current ID gives the same "no" message without a server call, so the
		// button stays disabled.
		if (id.equals(oldId)) {
			txt_message.setText(getString(R.string.setting_account_someid_no));
			int color = getResources().getColor(R.color.account_id_fail);
			txt_message.setTextColor(color);
			return;
		}
		
		// Request
		requestGetContact(id);
	}
	
	// Network
	private boolean requestGetContact(String id) {
		SB_GET_CONTACT_REQ req = new SB_GET_CONTACT_REQ();
		req.some_id = id;
		return sNetwork.sendWithTarget(req, this.getClass(), SB_GET_CONTACT_ACK.class, id);
	}
	
	private void responseGetContact(SB_GET_CONTACT_ACK res) {
		if (!res.isSuccess()) {
			return;
		}

		// Replies for text the user has since changed are ignored, so the message always matches
		// the field.
		String checkId = (String) res.getExtraData();
		if (TextUtils.isEmpty(checkId)) {
			return;
		}
		
		String currentId = edt_id.getText().toString();
		if (!checkId.equals(currentId)) {
			return;
		}
		
		if (res.isExist()) {
			txt_message.setText(getString(R.string.setting_account_someid_no));
			int color = getResources().getColor(R.color.account_id_fail);
			txt_message.setTextColor(color);
		} else {
			String available = getString(R.string.setting_account_someid_ok);
			String message = String.format(" %s : %s", currentId, available);
			SpannableString spanMessage = new SpannableString(message);
			Drawable draw = getResources().getDrawable(R.drawable.ico_enable);
			draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(draw, ImageSpan.ALIGN_BASELINE);
			spanMessage.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
			txt_message.setText(spanMessage);
			int color = getResources().getColor(R.color.account_id_success);
			txt_message.setTextColor(color);
			btn_right.setEnabled(true);
		}
	}
	
	private boolean requestDeleteMyContact(String id) {
		showLoading();

		SB_DELETE_MY_CONTACT_REQ req = new SB_DELETE_MY_CONTACT_REQ();
		req.id = id;
		return sNetwork.sendWithTarget(req, this.getClass(), SB_DELETE_MY_CONTACT_ACK.class);
	}
	
	/**
	 * After a successful delete, sUser is cleared before issuing. If the issue then fails, the
	 * account stays incomplete and mIsChange is already true, so the parent shows its create form.
	 * The loading indicator stays up across both requests.
	 */
	private void responseDeleteMyContact(SB_DELETE_MY_CONTACT_ACK res) {
		if (!res.isSuccess()) {
			hideLoading();
			return;
		}
		
		mIsChange = true;
		sUser.setAccountComplete(false);
		sUser.setAccountId(null);
		
		String id = edt_id.getText().toString();
		requestNewContact(id);
	}
	
	private boolean requestNewContact(String id) {
		SB_ISSUE_MY_NEW_CONTACT_REQ req = new SB_ISSUE_MY_NEW_CONTACT_REQ();
		req.id = id;
		return sNetwork.sendWithTarget(req, this.getClass(), SB_ISSUE_MY_NEW_CONTACT_ACK.class);
	}
	
	private void responseNewContact(SB_ISSUE_MY_NEW_CONTACT_ACK res) {
		// Hiding first covers both outcomes. On failure the screen stays open with the old contact
		// already deleted.
		hideLoading();
		
		if (!res.isSuccess()) {
			return;
		}
		
		String id = edt_id.getText().toString();
		
		sUser.setAccountComplete(true);
		sUser.setAccountId(id);
		
		// Returns RESULT_OK because mIsChange was set when the delete succeeded.
		doBack();
	}


	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		
		if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse)message.data;
			if (res instanceof SB_GET_CONTACT_ACK) {
				responseGetContact((SB_GET_CONTACT_ACK)res);
			} else if (res instanceof SB_DELETE_MY_CONTACT_ACK) {
				responseDeleteMyContact((SB_DELETE_MY_CONTACT_ACK)res);
			} else if (res instanceof SB_ISSUE_MY_NEW_CONTACT_ACK) {
				responseNewContact((SB_ISSUE_MY_NEW_CONTACT_ACK)res);
			}
		}
	}
}
