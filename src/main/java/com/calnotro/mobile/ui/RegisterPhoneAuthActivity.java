/*
 * Shows the code-entry screen after a verification SMS was requested, using the ipn, phone number,
 * nation code and country code passed in as extras. A one-second countdown starting at
 * Constants.SMS_AUTH_TIME_LITMIT updates the bottom message. The code field can be filled from the
 * debug_sms extra or from SMS_RECEIVED messages, and the auth button is enabled only while the
 * field is non-empty. Confirming sends the ipn and the typed code; on success the user's identity
 * and registration state go into sUser, the temporary session id goes to sNetwork, and
 * RegisterCompleteActivity opens. Resend repeats the try-verify request, and a successful reply
 * restarts the countdown.
 */
package com.calnotro.mobile.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SV_CONFIRM_VERIFY_PN_ACK;
import com.calnotro.mobile.nets.tcp.message.SV_CONFIRM_VERIFY_PN_REQ;
import com.calnotro.mobile.nets.tcp.message.SV_TRY_VERIFY_PN_ACK;
import com.calnotro.mobile.nets.tcp.message.SV_TRY_VERIFY_PN_REQ;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterPhoneAuthActivity extends BaseActivity {
	Button btn_auth;
	EditText edt_auth_code;

	private String mCountryCode;
	private String mIpn;
	private String mNationCode;
	private String mPhoneNumber;

	private Timer mTimer;
	private int mTimerCount;

	private final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!mIsRestart) {
			setContentView(R.layout.activity_register_phone_auth);

			String debug_sms = null;
			Bundle bundle = getIntent().getExtras();
			// Without extras all four fields stay null, and the ipn shown in the top message is
			// null as well.
			if (bundle != null) {
				mIpn = bundle.getString("ipn");
				debug_sms = bundle.getString("debug_sms");
				mPhoneNumber = bundle.getString("phoneNumber");
				mNationCode = bundle.getString("nationCode");
				mCountryCode = bundle.getString("countryCode");
			}
			
			initCommonView();
			initEditView();
			initTextView();

			startTimer();
			
			// Setting the debug code fires afterTextChanged, which enables the auth button and
			// enlarges the text.
			if (!TextUtils.isEmpty(debug_sms)) {
				edt_auth_code.setText(debug_sms);
			}
		}
	}

    private void initCommonView() {
    	findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
    	
        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.register_auth_title));

        btn_auth = (Button) findViewById(R.id.btn_auth);
        // Starts disabled; only the text watcher enables it.
        btn_auth.setEnabled(false);
        btn_auth.setOnClickListener(mClickListener);
        btn_auth.setText(getString(R.string.register_auth_button_done));
    }

    private void initEditView() {
        edt_auth_code = (EditText) findViewById(R.id.edt_auth_code);
        edt_auth_code.setHint(R.string.register_auth_hint_code);
        edt_auth_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field gets font_16 and a disabled button, and any text gets font_18 and
				// an enabled button. getDimension returns pixels, hence COMPLEX_UNIT_PX.
				if (TextUtils.isEmpty(s.toString())) {
					btn_auth.setEnabled(false);
					float textsize = getResources().getDimension(R.dimen.font_16);
					edt_auth_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
				} else {
					btn_auth.setEnabled(true);
					float textsize = getResources().getDimension(R.dimen.font_18);
					edt_auth_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
				}
			}
		});
    }

    private void initTextView() {
        TextView txt_ment_top = (TextView) findViewById(R.id.txt_ment_top);
        TextView txt_ment_bottom = (TextView) findViewById(R.id.txt_ment_bottom);
        TextView txt_resend = (TextView) findViewById(R.id.txt_resend);

        // mIpn fills the placeholder in the register_auth_ment1 string.
        txt_ment_top.setText(getString(R.string.register_auth_ment1, mIpn));

        txt_ment_bottom.setVisibility(View.VISIBLE);
        txt_resend.setVisibility(View.VISIBLE);

        txt_resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doResend();
			}
		});
    }

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	stopTimer();
    }

    private void startTimer() {
		// A resend restarts the countdown, so drop any timer still running
		stopTimer();

		// Resets the countdown on every start, including the restart after a resend.
		mTimerCount = Constants.SMS_AUTH_TIME_LITMIT;

		// The Handler is created on the UI thread, so the posts from the Timer's background thread
		// run onTimer where views may be touched.
		final Handler handler = new Handler();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onTimer();
					}
				});
			}
		}, 0, 1000);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private void onTimer() {
		// Trace with a limit of 3: ticks show 3, 2 and 1 through ment2, the tick at 0 shows ment3,
		// and the tick at -1 cancels the timer.
		if (mTimerCount >= 0) {
			updateBottomMent();
		} else {
			stopTimer();
		}

		// The count is decremented after it is displayed, so the starting value itself is shown
		// first.
		--mTimerCount;
	}
    
    private void doBack() {
    	// Delegates to the default back handling rather than calling finish directly.
    	onBackPressed();
    }

    private void doAuth() {
    	String authCode = edt_auth_code.getText().toString();
    	// The button is already disabled while the field is empty, so this toast only guards other
    	// paths.
    	if (TextUtils.isEmpty(authCode)) {
    		ToastUtils.showToast(getString(R.string.register_auth_error1));
    	} else {
    		requestConfirmVerifyPn();
        }
    }
    
    private void doResend() {
    	requestTryVerifyPn();
    }
    
    private void updateBottomMent() {
        TextView txt_ment_bottom = (TextView) findViewById(R.id.txt_ment_bottom);
        // LinkMovementMethod lets clickable spans in the text respond to taps; the transparent
        // highlight hides the tap highlight.
        txt_ment_bottom.setMovementMethod(new LinkMovementMethod());
        txt_ment_bottom.setHighlightColor(Color.TRANSPARENT);

        String mentBottom;
        // Zero or below shows the ment3 message instead of a remaining count.
        if (mTimerCount > 0) {
	        mentBottom = getString(R.string.register_auth_ment2, mTimerCount);
	    } else {
	    	 mentBottom = getString(R.string.register_auth_ment3);
	    }
        
        txt_ment_bottom.setText(mentBottom);
    }
    
    /**
     * Puts the whole message text into the field and moves the cursor to its end; any exception is
     * ignored.
     */
    private void onSmsReceive(String smsMessage) {
    	if (TextUtils.isEmpty(smsMessage) == false) {
    		try {
	   			edt_auth_code.setText(smsMessage);
	   			int endIndex = smsMessage.length();
	   			edt_auth_code.setSelection(endIndex, endIndex);

    		} catch (Exception e) {	
    		}
    	}
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	switch (v.getId()) {
	        	case R.id.btn_auth:
	        		doAuth();
	        		break;
	        	case R.id.btn_header_left:
	        		doBack();
	        		break;
	            default:
	            	break;
        	}
        }
    };

    private boolean requestConfirmVerifyPn() {
		// Loading stays until responseConfirmVerifyPn hides it on either outcome.
		showLoading();

		SV_CONFIRM_VERIFY_PN_REQ req = new SV_CONFIRM_VERIFY_PN_REQ();
		req.ipn = mIpn;
		req.sms = edt_auth_code.getText().toString();

		return sNetwork.sendWithTarget(req, getClass(), SV_CONFIRM_VERIFY_PN_ACK.class);
	}

	private void responseConfirmVerifyPn(SV_CONFIRM_VERIFY_PN_ACK res) {
		// On failure the user stays here with the entered code still in the field.
		if (!res.isSuccess()) {
			hideLoading();
		} else {
			// The identity and session are stored before RegisterCompleteActivity starts, so its
			// profile request runs with them already set.
			sUser.setCountryCode(mCountryCode);
			sUser.setGlobalPhoneNumber(res.ipn);
			sUser.setMid(res.mid);
			
    		sUser.setRegistered(true);
    		sNetwork.setTempSessionId(res.temp_session_id);

        	start(RegisterCompleteActivity.class);

        	hideLoading();
		}
	}

    private boolean requestTryVerifyPn() {
		showLoading();
		
		SV_TRY_VERIFY_PN_REQ req = new SV_TRY_VERIFY_PN_REQ();
		req.pn = mPhoneNumber;
		req.int_pn = 0;
		req.nation_code = mNationCode; 

		return sNetwork.sendWithTarget(req, getClass(), SV_TRY_VERIFY_PN_ACK.class);
	}

	private void responseTryVerifyPn(SV_TRY_VERIFY_PN_ACK res) {
		if (!res.isSuccess()) {
			hideLoading();
		} else {
			// startTimer cancels the running timer first, so a resend never leaves two countdowns
			// ticking.
			startTimer();
			hideLoading();
		}
	}

    @Override
    public void onMessageReceive(MessageData message) {
    	super.onMessageReceive(message);

    	// SMS_RECEIVED messages are expected to carry the message text as a String.
    	if (message.type == MessageType.SMS_RECEIVED) {
    		onSmsReceive((String)message.data);
    	} else if (message.type == MessageType.NETWORK_RESPONSE) {
        	BaseTcpResponse res = (BaseTcpResponse) message.data;
        	if (res instanceof SV_CONFIRM_VERIFY_PN_ACK) {
				responseConfirmVerifyPn((SV_CONFIRM_VERIFY_PN_ACK)res);
        	} else if (res instanceof SV_TRY_VERIFY_PN_ACK) {
        		responseTryVerifyPn((SV_TRY_VERIFY_PN_ACK)res);
        	}
    	}
    }
}
