/*
 * Lets the user create an account ID, or view the existing ID and nickname, using the shared sUser
 * state and a chain of network requests. When not restarting, onCreate hides both panels and posts
 * a contact-list request. responseGetMyContacts picks an ID and stores it in sUser, then either
 * fetches the nickname or falls through to updateView. updateView shows the create form when the
 * account is incomplete and the modify rows otherwise. Each edit of the ID field is checked
 * locally and then against the server, and only an "available" reply for the text still in the
 * field enables the done button. Responses come back through onMessageReceive and are dispatched
 * by type.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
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
import com.calnotro.mobile.nets.tcp.message.SB_GET_CONTACT_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_GET_CONTACT_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_GET_MY_PROFILE_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_GET_MY_PROFILE_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_ISSUE_MY_NEW_CONTACT_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_ISSUE_MY_NEW_CONTACT_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_LIST_MY_CONTACTS_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_LIST_MY_CONTACTS_REQ;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_REQ;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAccountActivity extends BaseActivity {
	
	// Request Constants
	private static final int REQUEST_ADVICE_PROFILE_ID = 1;
	private static final int REQUEST_ADVICE_PROFILE_NICKNAME = 2;
	
	// Control
	Button btn_right;
	View rl_create;
	TextView txt_message;
	EditText edt_id;
	EditText edt_nickname;
	View rl_modify;
	TextView txt_modify_id;
	TextView txt_modify_nickname;
	
	/**
	 * Set only by a successful contact-list response; until then updateView returns early, so both
	 * panels stay hidden while loading.
	 */
	private boolean mIsMyInfoLoaded;
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_left:
				doBack();
				break;
			case R.id.btn_header_right:
				doCreate();
				break;
			case R.id.rl_modify_id:
				doId();
				break;
			case R.id.rl_modify_nickname:
				doNickname();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!mIsRestart) {
			setContentView(R.layout.activity_settings_account);
			
			initCommonView();
			initEditView();
			updateView();
			
			// 내 정보 리스트 요청
			mRootView.post(new Runnable() {
				public void run() {
					requestGetMyContacts();
				}
			});
		}
	}
	
	private void initCommonView() {
		// Left Button
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		
		// Title
		TextView txt_title = (TextView)findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.setting_account_title));
		
		// Right Button
		btn_right = (Button)findViewById(R.id.btn_header_right);
		btn_right.setText(getString(R.string.setting_account_button_done));
		btn_right.setOnClickListener(mClickListener);
		
		// Create Part
		rl_create = findViewById(R.id.rl_create);
		txt_message = (TextView)findViewById(R.id.txt_message);
		
		// Modify Part
		rl_modify = findViewById(R.id.rl_modify);
		txt_modify_id = (TextView)findViewById(R.id.txt_modify_id);
		txt_modify_nickname = (TextView)findViewById(R.id.txt_modify_nickname);
		findViewById(R.id.rl_modify_id).setOnClickListener(mClickListener);
		findViewById(R.id.rl_modify_nickname).setOnClickListener(mClickListener);
		
		// Starting state: the done button is hidden and disabled and both panels are gone until
		// updateView picks one.
		btn_right.setVisibility(View.INVISIBLE);
		btn_right.setEnabled(false);
		rl_create.setVisibility(View.GONE);
		rl_modify.setVisibility(View.GONE);
	}
	
	private void initEditView() {
		// ID
		edt_id = (EditText)findViewById(R.id.edt_id);
		edt_id.addTextChangedListener(new TextWatcher() {
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do Nothing
			}

			public void afterTextChanged(Editable s) {
				// Do Nothing
			}
			
			// The button is disabled on every change, so an "available" result for older text can
			// never be submitted; only responseGetContact enables it again.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btn_right.setEnabled(false);
				checkIdValidation();
			}
		});
		
		// Filter
		InputFilter lengthFilter = new InputFilter.LengthFilter(32);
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
		
		// Nickname
		edt_nickname = (EditText)findViewById(R.id.edt_nickname);
	}
	
	/**
	 * Chooses the panel from sUser.isAccountComplete(). In create mode the button is visible but
	 * disabled until a check passes. In modify mode the stored ID and nickname are shown, with the
	 * anonymous-name string when the nickname is empty.
	 */
	private void updateView() {
		if (!mIsMyInfoLoaded) {
			return;
		}
		
		if (!sUser.isAccountComplete()) {
			btn_right.setVisibility(View.VISIBLE);
			btn_right.setEnabled(false);
			
			rl_create.setVisibility(View.VISIBLE);
			rl_modify.setVisibility(View.GONE);
			
			edt_id.requestFocus();
			// Posted so the keyboard request runs after the focus request has been processed.
			edt_id.post(new Runnable() {
				public void run() {
					sKeyboard.showKeyboard(edt_id);
				}
			});
		} else {
			btn_right.setVisibility(View.INVISIBLE);
			
			rl_create.setVisibility(View.GONE);
			rl_modify.setVisibility(View.VISIBLE);

			String id = sUser.getAccountId();
			String nickname = sUser.getAccountNickname();
			if (TextUtils.isEmpty(nickname)) {
				nickname = getString(R.string.chat_room_anon_name);
			}

			txt_modify_id.setText(id);
			txt_modify_nickname.setText(nickname);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_ADVICE_PROFILE_ID:
		case REQUEST_ADVICE_PROFILE_NICKNAME:
			// Only RESULT_CANCELED counts as a cancel. Any other result redraws from sUser, which
			// the child screens update themselves.
			onAccountChanged(resultCode == RESULT_CANCELED, requestCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		doBack();
	}
	
	private void doBack() {
		finish();
	}
	
	/**
	 * Sends whatever ID is in the field at tap time. The button can only be enabled after that
	 * exact text passed the availability check.
	 */
	private void doCreate() {
		mRootView.post(new Runnable() {
			public void run() {
				sKeyboard.hideKeyboard(getActivity());
			}
		});
		
		String id = edt_id.getText().toString();
		requestNewContact(id);
	}
	
	/**
	 * An empty field clears the message and a failed ValidationUtils.checkSomeId shows the "no"
	 * text in the fail color. Otherwise the server is asked, and the answer arrives later in
	 * responseGetContact.
	 */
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
			txt_message.setText(getString(R.string.setting_account_text_no));
			int color = getResources().getColor(R.color.account_id_fail);
			txt_message.setTextColor(color);
			return;
		}
		
		// Request
		requestGetContact(id);
	}
	
	private void doId() {
		Intent i = new Intent(getBaseContext(), SettingsAccountIdActivity.class);
		startActivityForResult(i, REQUEST_ADVICE_PROFILE_ID); 
	}
	
	private void doNickname() {
		Intent i = new Intent(getBaseContext(), SettingsAccountNicknameActivity.class);
		startActivityForResult(i, REQUEST_ADVICE_PROFILE_NICKNAME);
	}
	
	private void onAccountChanged(boolean isCancel, int requestCode, Intent data) {
		if (!isCancel) {
			updateView();
		}
	}
	
	// Network
	private boolean requestGetMyContacts() {
		showLoading();
		
		SB_LIST_MY_CONTACTS_REQ req = new SB_LIST_MY_CONTACTS_REQ();
		return sNetwork.sendWithTarget(req, this.getClass(), SB_LIST_MY_CONTACTS_ACK.class);
	}
	
	/**
	 * On failure only the loading indicator is hidden and mIsMyInfoLoaded stays false, so neither
	 * panel appears. A null list still marks info as loaded and redraws from whatever sUser
	 * already holds.
	 */
	private void responseGetMyContacts(SB_LIST_MY_CONTACTS_ACK res) {
		if (!res.isSuccess()) {
			hideLoading();
			return;
		}

		mIsMyInfoLoaded = true;
		
		if (res.my_contact_list == null) {
			updateView();
			hideLoading();
			return;
		}
		
		String id = null;
		
		// 아이디가 있다면 해당 아이디가 현재 사용중인 아이디인지 체크하게됨
		int length = res.my_contact_list.length();
		if (length > 0) {
			String saveId = sUser.getAccountId();
			if (sUser.isAccountComplete() && !TextUtils.isEmpty(saveId)) {
				for (int i=0; i<length; i++) {
					try {
						id = res.my_contact_list.getString(i);
						if (saveId.equals(id)) {
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// 저장된 아이디가 없거나, 계정 생성 완료 상태가 아닌경우 0번 아이디 사용
				try {
					id = res.my_contact_list.getString(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// 아이디가 없는 상태로 처리
		if (TextUtils.isEmpty(id)) {
			sUser.setAccountComplete(false);
			sUser.setAccountId(null);
			sUser.setAccountNickname(null);
			updateView();
			hideLoading();
			return;
		}
		
		// 아이디가 있는 상태로 처리
		sUser.setAccountComplete(true);
		sUser.setAccountId(id);
		requestGetMyProfile();
	}
	
	private boolean requestGetContact(String id) {
		SB_GET_CONTACT_REQ req = new SB_GET_CONTACT_REQ();
		req.some_id = id;
		// The ID goes along as extra data and returns via getExtraData, so the reply can be
		// matched to the text it was checked for.
		return sNetwork.sendWithTarget(req, this.getClass(), SB_GET_CONTACT_ACK.class, id);
	}
	
	private void responseGetContact(SB_GET_CONTACT_ACK res) {
		if (!res.isSuccess()) {
			return;
		}

		// Drops stale replies. If the user typed "abc" and then "abcd", the reply for "abc"
		// arrives while the field holds "abcd" and is ignored.
		String checkId = (String) res.getExtraData();
		if (TextUtils.isEmpty(checkId)) {
			return;
		}
		
		String currentId = edt_id.getText().toString();
		if (!checkId.equals(currentId)) {
			return;
		}
		
		if (res.isExist()) {
			txt_message.setText(getString(R.string.setting_account_text_no));
			int color = getResources().getColor(R.color.account_id_fail);
			txt_message.setTextColor(color);
		} else {
			String available = getString(R.string.setting_account_text_ok);
			// The message starts with a space that the ImageSpan over index 0 to 1 replaces with
			// the enable icon, giving for example "[icon]abc : <ok text>". Bounds are set because
			// the span draws the drawable at its bounds.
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
	
	private boolean requestNewContact(String id) {
		showLoading();
		
		SB_ISSUE_MY_NEW_CONTACT_REQ req = new SB_ISSUE_MY_NEW_CONTACT_REQ();
		req.id = id;
		return sNetwork.sendWithTarget(req, this.getClass(), SB_ISSUE_MY_NEW_CONTACT_ACK.class);
	}
	
	/**
	 * The ID is taken from the field again rather than from the reply. If a nickname was typed,
	 * the profile update runs next and hides the loading indicator itself.
	 */
	private void responseNewContact(SB_ISSUE_MY_NEW_CONTACT_ACK res) {
		if (!res.isSuccess()) {
			hideLoading();
			return;
		}
		
		String id = edt_id.getText().toString();
		
		sUser.setAccountComplete(true);
		sUser.setAccountId(id);
		
		String nickname = edt_nickname.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			updateView();
			hideLoading();
		} else {
			requestUpdatePofile(nickname);
		}
	}
	
	private boolean requestGetMyProfile() {
		SB_GET_MY_PROFILE_REQ req = new SB_GET_MY_PROFILE_REQ();
		return sNetwork.sendWithTarget(req, this.getClass(), SB_GET_MY_PROFILE_ACK.class);
	}
	
	/**
	 * Even on failure the view is redrawn, so the modify panel appears with the anonymous-name
	 * fallback.
	 */
	private void responseGetMyProfile(SB_GET_MY_PROFILE_ACK res) {
		if (!res.isSuccess()) {
			updateView();
			hideLoading();
			return;
		}

		String nickname = res.nick_name;
		
		sUser.setAccountNickname(nickname);
		
		updateView();
		hideLoading();
	}
	
	/**
	 * The nickname is sent as a JSON object under "nick_name". A JSONException is only printed,
	 * and the request is still sent with whatever the object holds.
	 */
	private boolean requestUpdatePofile(String data) {
		SP_UPDATE_PROFILE_REQ req = new SP_UPDATE_PROFILE_REQ();
		JSONObject json = new JSONObject();
		try {
			json.put("nick_name", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		req.setParamJson(json.toString());
		return sNetwork.sendWithTarget(req, this.getClass(), SP_UPDATE_PROFILE_ACK.class);
	}
	
	private void responseUpdatePofile(SP_UPDATE_PROFILE_ACK res) {
		if (!res.isSuccess()) {
			updateView();
			hideLoading();
			return;
		}
		
		// Stores the nickname echoed by the server, not the text in the field.
		sUser.setAccountNickname(res.nick_name);
		
		updateView();
		hideLoading();
	}

	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		
		if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse)message.data;
			if (res instanceof SB_LIST_MY_CONTACTS_ACK) {
				responseGetMyContacts((SB_LIST_MY_CONTACTS_ACK)res);
			} else if (res instanceof SB_GET_CONTACT_ACK) {
				responseGetContact((SB_GET_CONTACT_ACK)res);
			} else if (res instanceof SB_ISSUE_MY_NEW_CONTACT_ACK) {
				responseNewContact((SB_ISSUE_MY_NEW_CONTACT_ACK)res);
			} else if (res instanceof SB_GET_MY_PROFILE_ACK) {
				responseGetMyProfile((SB_GET_MY_PROFILE_ACK)res);
			} else if (res instanceof SP_UPDATE_PROFILE_ACK) {
				responseUpdatePofile((SP_UPDATE_PROFILE_ACK)res);
			}
		}
	}
}
