/*
 * Collects a phone number and country, validates the number, and sends a verification request for
 * it. The country is picked in RegisterPhoneCountryActivity under request code 3, and its result
 * goes through updateCountyData, which stores the upper-cased country code and its dial prefix and
 * shows both. When a successful SV_TRY_VERIFY_PN_ACK arrives, its opcode chooses between the
 * multi-device auth screen and the single auth screen. Both screens receive the same five extras.
 * A failed ACK only hides the loading view.
 */
package com.calnotro.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.common.utils.ValidationUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SV_TRY_VERIFY_PN_ACK;
import com.calnotro.mobile.nets.tcp.message.SV_TRY_VERIFY_PN_REQ;

import java.util.Locale;

public class RegisterPhoneActivity extends BaseActivity {
	EditText edt_phone_number;

	/**
	 * Upper-cased country code, set only by updateCountyData.
	 */
	private String mCountryCode;
	/**
	 * Dial prefix that DeviceUtils derives from mCountryCode; it is sent as nation_code and passed
	 * on to the auth screens.
	 */
	private String mNationCode;
	/**
	 * Captured from the edit field in doNext, so it always holds the number from the most recent
	 * attempt.
	 */
	private String mPhoneNumber;

	View rl_country;
	TextView txt_country_code;
	TextView txt_country_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!mIsRestart) {
			setContentView(R.layout.activity_register_phone);

			initCommonView();
			
			// updateCountyData calls toUpperCase on this value, so sUser.getCountryCode must not
			// return null here.
			updateCountyData(sUser.getCountryCode());

			// Cleared on entry so that a stored auth number exists only after the single-auth path
			// in responseTryVerifyPn sets it again.
			sUser.setAuthPhoneNumber(null);
		}
	}
	
    private void initCommonView() {
    	findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
    	
        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.register_phone_title));

        rl_country = findViewById(R.id.rl_country);
        txt_country_name = (TextView) findViewById(R.id.txt_country_name);
        txt_country_code = (TextView) findViewById(R.id.txt_country_code);
        rl_country.setOnClickListener(mClickListener);

        edt_phone_number = (EditText) findViewById(R.id.edt_phone_number);
        edt_phone_number.setText(sUser.getPhoneNumber());
        
        findViewById(R.id.btn_next).setOnClickListener(mClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        // 3 matches the request code used in selectCountry; a cancelled result leaves the current
        // country unchanged.
        if (requestCode == 3) {
        	onSelectCountry((resultCode == RESULT_CANCELED), data);
        }
    }
    
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	switch (v.getId()) {
	        	case R.id.btn_next:
	        		doNext();
	        		break;
	        	case R.id.btn_header_left:
	        		doBack();
	        		break;
	            case R.id.rl_country:
	            	selectCountry();
	                break;
	            default:
	            	break;
        	}
        }
    };
    
	private void onSelectCountry(boolean isCancel, Intent data) {
		if (!isCancel && data != null) {
			// Assumes a non-cancelled result always carries extras with a countryCode entry.
			String countryCode = data.getExtras().getString("countryCode");
			updateCountyData(countryCode);
		}
	}
    
    private void doBack() {
    	finish();
    }

    private void doNext() {
    	mPhoneNumber = edt_phone_number.getText().toString();
    	
    	// An empty field and a number that fails ValidationUtils both show the same error toast,
    	// and neither sends a request.
    	if (TextUtils.isEmpty(mPhoneNumber)) {
    		ToastUtils.showToast(getString(R.string.register_phone_error1));
    	} else if (!ValidationUtils.checkPhoneNumber(mPhoneNumber)) {
    		ToastUtils.showToast(getString(R.string.register_phone_error1));
    	} else {
    		requestTryVerifyPn();
        }
    }
    
    private void selectCountry() {
        Intent intent = new Intent(getBaseContext(), RegisterPhoneCountryActivity.class);
        intent.putExtra("countryCode", mCountryCode);
        startActivityForResult(intent, 3);
    }
    
    @SuppressLint("DefaultLocale")
    private void updateCountyData(String countryCode) {
    	// Locale.US keeps the case mapping the same whatever the device locale is, so "kr" always
    	// becomes "KR".
    	mCountryCode = countryCode.toUpperCase(Locale.US);
    	mNationCode = DeviceUtils.getCountryPrefix(getBaseContext(), mCountryCode);
    	
    	// A Locale with an empty language and this country is used only to get the country's
    	// display name in the default locale, giving text such as "(KR) - South Korea".
    	Locale loc = new Locale("", mCountryCode);
    	
    	String country = String.format("(%s) - %s", mCountryCode, loc.getDisplayCountry());
    	txt_country_name.setText(country);
    	// The prefix is shown with a leading plus sign, for example "+82".
    	txt_country_code.setText("+"+String.valueOf(mNationCode));
    }

    private boolean requestTryVerifyPn() {
		// Loading stays visible until responseTryVerifyPn hides it.
		showLoading();

		SV_TRY_VERIFY_PN_REQ req = new SV_TRY_VERIFY_PN_REQ();
		req.pn = mPhoneNumber;
		req.int_pn = 0;
		req.nation_code = mNationCode; 

		return sNetwork.sendWithTarget(req, getClass(), SV_TRY_VERIFY_PN_ACK.class);
	}

	private void responseTryVerifyPn(SV_TRY_VERIFY_PN_ACK res) {
		// Loading is hidden for both outcomes; a failed response leaves the user on this screen
		// with no message.
		hideLoading();
		
		if (res.isSuccess()) {
	    	// The opcode string is compared to the enum constant's name without regard to case;
	    	// any other opcode takes the single-auth path.
	    	if (SV_TRY_VERIFY_PN_ACK.OpCode.sent_auth_code_next_to_confirm_verify_device.toString().equalsIgnoreCase(res.opcode)) { // multi
	    		Intent i = new Intent(getBaseContext(), RegisterPhoneMultiAuthActivity.class);
	    		i.putExtra("ipn", res.ipn);
				i.putExtra("debug_sms", res.debug_sms);
				i.putExtra("phoneNumber", mPhoneNumber);
				i.putExtra("nationCode", mNationCode);
				i.putExtra("countryCode", mCountryCode);

				start(i);
	    	} else {
	    		// Only the single-auth path records the number in sUser before moving on.
	    		sUser.setAuthPhoneNumber(mPhoneNumber);
	    		
	    		Intent i = new Intent(getBaseContext(), RegisterPhoneAuthActivity.class);
				i.putExtra("ipn", res.ipn);
				i.putExtra("debug_sms", res.debug_sms);
				i.putExtra("phoneNumber", mPhoneNumber);
				i.putExtra("nationCode", mNationCode);
				i.putExtra("countryCode", mCountryCode);

				start(i);
	    	}
		}
	}

    @Override
    public void onMessageReceive(MessageData message) {
    	super.onMessageReceive(message);

    	if (message.type == MessageType.NETWORK_RESPONSE) {
    		BaseTcpResponse res = (BaseTcpResponse) message.data;
    		// Other response types reaching this activity are ignored.
    		if (res instanceof SV_TRY_VERIFY_PN_ACK) {
    			responseTryVerifyPn((SV_TRY_VERIFY_PN_ACK) res);
        	}
    	}
    }
}
