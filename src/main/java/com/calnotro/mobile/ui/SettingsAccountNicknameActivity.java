/*
 * Lets the user edit their account nickname and send it to the server. onCreate builds the header
 * and an edit field, which starts with the stored nickname or, when that is empty, a placeholder
 * name; the keyboard opens on the first window focus. The done button runs doPost, which leaves at
 * once when the text is unchanged and otherwise sends an update request. The ack comes back
 * through onMessageReceive, and on success the new name is stored in sUser, mIsChange is set and
 * doBack returns RESULT_OK.
 */
package com.calnotro.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_REQ;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAccountNicknameActivity extends BaseActivity {

    // Fields
    EditText edt_nickname;
    TextView txt_message;
    /**
     * Set only after a successful update; doBack reads it to decide whether to report RESULT_OK to
     * the caller.
     */
    boolean mIsChange;
    /**
     * Keeps the keyboard from being reopened each time the window regains focus.
     */
    private boolean mIsFirstFocus;
    
    // Methods for/from SuperClass/Interfaces
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When mIsRestart is true no layout is set and no views are looked up, so the view fields
        // stay null.
        if(mIsRestart == false) {
            setContentView(R.layout.activity_settings_account_nickname);
            initCommonView();
            initEditView();
        }
    }
    
    // Methods
    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        TextView txt_title = ((TextView) findViewById(R.id.txt_header_title));
        txt_title.setText(getString(R.string.setting_account_nickname_title));
        Button btn_right = ((Button) findViewById(R.id.btn_header_right));
        btn_right.setText(getString(R.string.setting_account_nickname_done));
        btn_right.setOnClickListener(mClickListener);
        txt_message = ((TextView) findViewById(R.id.txt_message));
    }

    private void initEditView() {
        edt_nickname = ((EditText) findViewById(R.id.edt_nickname));
        edt_nickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // txt_message is hidden only while the field is empty and shown for any other
                // length.
                if(s.length() == 0) {
                    txt_message.setVisibility(View.INVISIBLE);
                }
                else {
                    txt_message.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        String nickname = sUser.getAccountNickname();
        // Example: a stored nickname of null or "" shows the placeholder string instead, and
        // because doPost compares against the stored value, pressing done without editing then
        // sends that placeholder.
        if(TextUtils.isEmpty(nickname) == true) {
            nickname = getString(R.string.chat_room_anon_name);
        }
        edt_nickname.setText(nickname);
        // Puts the cursor after the last character.
        edt_nickname.setSelection(edt_nickname.getText().length());
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus == true && mIsFirstFocus == false) {
            mIsFirstFocus = true;
            // Posting queues the keyboard call on the view's message queue rather than running it
            // inside the focus callback.
            edt_nickname.post(new Runnable() {
                @Override
                public void run() {
                    sKeyboard.showKeyboard(edt_nickname);
                }
            });
        }
    }
    
    @Override
    public void onBackPressed() {
        doBack();
    }

    private void doBack() {
        // Without a change the result stays at the platform default of RESULT_CANCELED.
        if(mIsChange == true) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }
    
    private void doPost() {
        String oldNickname = sUser.getAccountNickname();
        String nickname = edt_nickname.getText().toString();
        // String.equals with a null stored nickname returns false, so the request is still sent.
        if(nickname.equals(oldNickname) == true) {
            doBack();
            return;
        }
        requestUpdatePofile(nickname);
    }

    private boolean requestUpdatePofile(String nickname) {
        // The loading indicator stays up until the ack arrives; responseUpdatePofile hides it on
        // both branches.
        showLoading();
        SP_UPDATE_PROFILE_REQ req = new SP_UPDATE_PROFILE_REQ();
        JSONObject json = new JSONObject();
        try {
            json.put("nick_name", nickname);
        }
        catch (JSONException e) {
            // If put fails, the request still goes out with whatever the JSON holds.
            e.printStackTrace();
        }
        req.setParamJson(json.toString());
        return sNetwork.sendWithTarget(req, this.getClass(), SP_UPDATE_PROFILE_ACK.class);
    }
    
    private void responseUpdatePofile(SP_UPDATE_PROFILE_ACK res) {
        if(res.isSuccess() == false) {
            hideLoading();
        }
        else {
            // The name stored locally is the one echoed in the ack rather than the text in the
            // edit field.
            sUser.setAccountNickname(res.nick_name);
            hideLoading();
            mIsChange = true;
            doBack();
        }
    }
    
    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);
        if(message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            if(res instanceof SP_UPDATE_PROFILE_ACK) {
                responseUpdatePofile((SP_UPDATE_PROFILE_ACK) res);
            }
        }
    }
    
    // Click Listener
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_header_right:
                    doPost();
                    break;
                case R.id.btn_header_left:
                    doBack();
                    break;
            }
        }
    };
}
