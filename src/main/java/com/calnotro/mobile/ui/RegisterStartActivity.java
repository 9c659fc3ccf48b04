/*
 * Entry screen of registration: the start button opens RegisterPhoneActivity and the privacy text
 * opens RegisterPrivacyActivity, both through BaseActivity's start, and the back key hands exit to
 * the application object.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calnotro.mobile.R;

public class RegisterStartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and listeners are set up only when mIsRestart is false.
        if (!mIsRestart) {
            setContentView(R.layout.activity_register_intro);
            initCommonView();
        }
    }

    private void initCommonView() {
        findViewById(R.id.btn_start).setOnClickListener(mClickListener);
        findViewById(R.id.txt_privacy).setOnClickListener(mClickListener);
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish this screen; it calls sApp.onApplicationDestory instead of
        // the default behaviour.
        sApp.onApplicationDestory();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_start:
                    doStart();
                    break;
                case R.id.txt_privacy:
                    doPrivacy();
                    break;
                default:
                    break;
            }
        }
    };

    private void doStart() {
        start(new Intent(getBaseContext(), RegisterPhoneActivity.class));
    }

    private void doPrivacy() {
        start(new Intent(getBaseContext(), RegisterPrivacyActivity.class));
    }
}
