/*
 * Screen where the user types a device verification code and sends it to the server together with
 * the ipn passed in by the caller. The done button stays disabled until the field has text, and
 * pressing it shows a loading indicator and sends SV_CONFIRM_VERIFY_DEVICE_REQ. The answer arrives
 * later through onMessageReceive as a network response. Only a successful
 * SV_CONFIRM_VERIFY_DEVICE_ACK stores the registration data on sUser, asks UIApplication to
 * relogin and opens RegisterCompleteActivity.
 */
package com.calnotro.mobile.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SV_CONFIRM_VERIFY_DEVICE_ACK;
import com.calnotro.mobile.nets.tcp.message.SV_CONFIRM_VERIFY_DEVICE_REQ;

import java.util.Timer;

public class RegisterPhoneMultiAuthActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Sent as ipn in the request, and saved as the global phone number once verification succeeds.
     */
    private String mIpn;
    private String mPhoneNumber;
    private String mNationCode;
    /**
     * Stored as the user's country code only after verification succeeds.
     */
    private String mCountryCode;

    EditText edt_auth_code;

    Button btn_auth;

    private Timer mTimer;
    private int mTimerCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mIsRestart) {
            setContentView(R.layout.activity_register_phone_multi_auth);

            String debug_sms = null;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mIpn = extras.getString("ipn");
                debug_sms = extras.getString("debug_sms");

                mPhoneNumber = extras.getString("phoneNumber");
                mNationCode = extras.getString("nationCode");
                mCountryCode = extras.getString("countryCode");
            }

            initCommonView();
            initEditView();
            initTextView();

            // This runs after initEditView, so edt_auth_code exists and its watcher enables the
            // done button and switches to the larger font for the pre-filled code.
            if (!TextUtils.isEmpty(debug_sms)) {
                edt_auth_code.setText(debug_sms);
            }
        }
    }

    private void initCommonView() {
        // 타이틀 정보 설정
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.register_auth_multi_title));

        // 완료 버튼 설정
        btn_auth = (Button) findViewById(R.id.btn_auth);
        // The button starts disabled because the field is empty; afterTextChanged toggles it from
        // then on.
        btn_auth.setEnabled(false);
        btn_auth.setOnClickListener(mClickListener);
        btn_auth.setText(getString(R.string.register_auth_multi_button_done));

    }

    private void initEditView() {
        // 인증 코드 설정
        edt_auth_code = (EditText) findViewById(R.id.edt_auth_code);
        edt_auth_code.setHint(R.string.register_auth_multi_hint_code);
        edt_auth_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field gets the button turned off and the smaller font_16 size, and any
                // text gets it turned on with font_18; getDimension returns pixels, hence
                // COMPLEX_UNIT_PX.
                if (TextUtils.isEmpty(s.toString())) {
                    btn_auth.setEnabled(false);
                    float fontSize = getResources().getDimension(R.dimen.font_16);
                    edt_auth_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                } else {
                    btn_auth.setEnabled(true);
                    float fontSize = getResources().getDimension(R.dimen.font_18);
                    edt_auth_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }
        });
    }

    private void initTextView() {
        TextView txt_ment_top = (TextView) findViewById(R.id.txt_ment_top);
        txt_ment_top.setText(getString(R.string.register_auth_multi_ment1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_auth:
                    doAuth();
                    break;
                case R.id.btn_header_left:
                    doBack();
                    break;
            }
        }
    };

    private void doBack() {
        finish();
    }

    private void doAuth() {
        String authCode = edt_auth_code.getText().toString();
        // The empty check is repeated here, so an empty code shows a toast instead of being sent.
        if (TextUtils.isEmpty(authCode)) {
            ToastUtils.showToast(getString(R.string.register_auth_multi_error1));
        } else {
            requestConfirmVerifyDevice();
        }
    }

    private boolean requestConfirmVerifyDevice() {
        // The loading indicator stays up until responseConfirmVerifyDevice hides it.
        showLoading();
        SV_CONFIRM_VERIFY_DEVICE_REQ req = new SV_CONFIRM_VERIFY_DEVICE_REQ();
        req.ipn = mIpn;
        req.auth_code = edt_auth_code.getText().toString();
        // sendWithTarget is given this activity class and the expected ACK class; the reply is
        // handled in onMessageReceive, not here.
        return sNetwork.sendWithTarget(req, getClass(), SV_CONFIRM_VERIFY_DEVICE_ACK.class);
    }

    private void responseConfirmVerifyDevice(SV_CONFIRM_VERIFY_DEVICE_ACK res) {
        // On failure only the loading indicator is hidden, so the user stays on this screen and
        // can try another code.
        if (res.isSuccess() == false) {
            hideLoading();
        } else {
            // Success saves the country code, the ipn and the server-issued mid, marks the user
            // registered and clears the pending auth phone number.
            sUser.setCountryCode(mCountryCode);
            sUser.setGlobalPhoneNumber(mIpn);
            sUser.setMid(res.mid);
            sUser.setRegistered(true);

            sUser.setAuthPhoneNumber(null);

            // 디바이스 인증 성공시 모든 연결을 다시 연결.
            sMessage.send(MessageType.APP_RELOGIN, null, UIApplication.class);

            // The loading indicator is hidden only after RegisterCompleteActivity has been
            // started.
            start(RegisterCompleteActivity.class);

            hideLoading();
        }
    }

    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);
        // Other message types and other responses reach only the base class; only the confirm ACK
        // is handled here.
        if (message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            if (res instanceof SV_CONFIRM_VERIFY_DEVICE_ACK) {
                responseConfirmVerifyDevice((SV_CONFIRM_VERIFY_DEVICE_ACK) res);
            }
        }
    }

}
