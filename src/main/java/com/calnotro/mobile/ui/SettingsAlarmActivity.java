/*
 * Shows four notification toggles and keeps them in step with the server's alarm config. On create
 * every button is marked selected and a "get" request is sent; the ack, delivered through
 * onMessageReceive, then sets each button from its *_off flag. Tapping a toggle flips it, asking
 * for confirmation only when switching it off, and sends all four flags in a "change" request.
 * Selected means enabled, and each flag is sent as its inverse: 0 for on, 1 for off.
 */
package com.calnotro.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SS_USER_ALARM_CONFIG_ACK;
import com.calnotro.mobile.nets.tcp.message.SS_USER_ALARM_CONFIG_REQ;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAlarmActivity extends BaseActivity {
    
    // Fields
    ImageButton btn_push;
    ImageButton btn_preview;
    ImageButton btn_online;
    ImageButton btn_sound;
    
    // Methods for/from SuperClass/Interfaces
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mIsRestart == false) {
            setContentView(R.layout.activity_settings_alarm);
            initCommonView();
            getAlarmConfig();
        }
    }
    
    // Methods
    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        TextView txt_title = ((TextView) findViewById(R.id.txt_header_title));
        txt_title.setText(getString(R.string.setting_alarm_title));
        btn_push = ((ImageButton) findViewById(R.id.btn_push));
        // Every toggle starts as on until the "get" response arrives and overwrites it.
        btn_push.setSelected(true);
        btn_push.setOnClickListener(mClickListener);
        btn_preview = ((ImageButton) findViewById(R.id.btn_preview));
        btn_preview.setSelected(true);
        btn_preview.setOnClickListener(mClickListener);
        btn_online = ((ImageButton) findViewById(R.id.btn_online));
        btn_online.setSelected(true);
        btn_online.setOnClickListener(mClickListener);
        btn_sound = ((ImageButton) findViewById(R.id.btn_sound));
        btn_sound.setSelected(true);
        btn_sound.setOnClickListener(mClickListener);
    }
    
    private void doBack() {
        // The header back button goes through onBackPressed; no activity result is set on this
        // screen.
        onBackPressed();
    }
    
    private void doChange(final View view) {
        // A selected button is being turned off, so a dialog asks first, and the toggle and
        // request happen only when the dialog reports which == 1; any other choice leaves
        // everything unchanged. Turning a button on skips the dialog.
        if(view.isSelected() == true) {
            String message = getString(R.string.setting_alarm_text);
            CommonDialog dialog = new CommonDialog(this);
            dialog.setMessage(message);
            dialog.setDefaultButtonText();
            dialog.setOnDialogListener(new OnDialogListener() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case 1:
                            view.setSelected(!view.isSelected());
                            updateAlarmConfig();
                            break;
                    }
                }
            });
            dialog.show();
        }
        else {
            view.setSelected(!view.isSelected());
            updateAlarmConfig();
        }
    }
    
    private void getAlarmConfig() {
        // An empty config_list with cmd "get" asks the server for the current settings without
        // changing them.
        requestAlarmConfig("get", new JSONObject());
    }
    
    private void updateAlarmConfig() {
        JSONObject object = new JSONObject();
        try {
            // Example: push and sound on, preview and online off give chat_push_off 0,
            // msg_preview_off 1, online_noti_off 1, push_sound_off 0. All four are sent each time,
            // not just the one that changed.
            object.put("chat_push_off", btn_push.isSelected() ? 0 : 1);
            object.put("msg_preview_off", btn_preview.isSelected() ? 0 : 1);
            object.put("online_noti_off", btn_online.isSelected() ? 0 : 1);
            object.put("push_sound_off", btn_sound.isSelected() ? 0 : 1);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        requestAlarmConfig("change", object);
    }

    private boolean requestAlarmConfig(String command, JSONObject json) {
        SS_USER_ALARM_CONFIG_REQ req = new SS_USER_ALARM_CONFIG_REQ();
        req.cmd = command;
        req.config_list = json;
        return sNetwork.sendWithTarget(req, this.getClass(), SS_USER_ALARM_CONFIG_ACK.class);
    }
    
    private void responseAlarmConfig(SS_USER_ALARM_CONFIG_ACK res) {
        // A failed ack, or one with no config_list, leaves the buttons as the user last set them.
        if(res.isSuccess() == true) {
            if(res.config_list != null) {
                SS_USER_ALARM_CONFIG_ACK.ConfigList config = res.config_list;
                btn_push.setSelected(config.chat_push_off == 0);
                btn_preview.setSelected(config.msg_preview_off == 0);
                final boolean notification = config.online_noti_off == 0;
                final boolean sound = config.push_sound_off == 0;
                btn_online.setSelected(notification);
                btn_sound.setSelected(sound);
                // Only the online-notification and sound settings are written to sUser; push and
                // preview are kept only on the buttons.
                sUser.setAlarmNotification(notification);
                sUser.setAlarmSound(sound);
            }
        }
    }
    
    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);
        if(message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            if(res instanceof SS_USER_ALARM_CONFIG_ACK) {
                // Acks for both "get" and "change" land here, so after each change the buttons are
                // reset to whatever the server reports.
                responseAlarmConfig((SS_USER_ALARM_CONFIG_ACK) res);
            }
        }
    }

    // Click Listener
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_push:
                case R.id.btn_preview:
                case R.id.btn_online:
                case R.id.btn_sound:
                    doChange(v);
                    break;
                case R.id.btn_header_left:
                    doBack();
                    break;
            }
        }
    };
}
