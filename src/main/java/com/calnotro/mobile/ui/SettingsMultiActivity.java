/*
 * Asks the server for a multi-device authorization code and shows that code along with a countdown
 * to its expiry. The first request is sent once the layout is posted, and the send button sends it
 * again. The reply arrives through onMessageReceive and sets the shown code and mTimeEnd. A Timer
 * fires every second and hands the tick to a Handler, so updateView runs on the thread that
 * created the Handler, which is the one that ran onCreate. The timer is cancelled in onDestroy.
 */
package com.calnotro.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SV_ALLOW_MULTI_DEVICE_AUTH_ACK;
import com.calnotro.mobile.nets.tcp.message.SV_ALLOW_MULTI_DEVICE_AUTH_REQ;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsMultiActivity extends BaseActivity {



	// VIEW Variable
	TextView txt_code;
	TextView txt_time;
	
	// Variable
	private long mTimeEnd;
	
	// Timer
	private Timer mTimer;
	private Handler mHandler;
	

	

	
	// Set Event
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



	/*
	 * ############################################################# Base Method
	 * ############################################################# onCreate(...)
	 * onDestroy()
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!mIsRestart) {
			setContentView(R.layout.activity_settings_multi);
			initCommonView();
			startTimer();
			mRootView.post(new Runnable() {					
				@Override
				public void run() {
					doSend();					
				}
			});					
		}
	}

	private void initCommonView() {

		// #1. Event Setting
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);

		// #2. Util Setting
		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.setting_multi_title));


		findViewById(R.id.btn_send).setOnClickListener(mClickListener);
		txt_code = (TextView) findViewById(R.id.txt_code);
		txt_time = (TextView) findViewById(R.id.txt_time);
	}
	
	private void updateView(){
		// Expiry takes two ticks: the tick that finds the timeout sets -1, and the next tick
		// clears the code and shows 00:00.
		if(mTimeEnd == -1){
			txt_code.setText("");
			txt_time.setText("00:00");
		}else if(TimeUtils.isTimeout(mTimeEnd)){
			mTimeEnd = -1;
		}else{
			txt_time.setText(TimeUtils.getMultiDeviceRemainingTime(mTimeEnd));
		}	
	}

	
	
	/*
	 ********************************************************************************* 
	 * Timer Method 															  *
	 ********************************************************************************* 
	 */	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
	}

	private void startTimer() {
		// Created here in onCreate, so the posted ticks run on that thread rather than on the
		// Timer's background thread.
		mHandler = new Handler();	
		mTimer = new Timer();
		// The first tick comes at once (delay 0), then one comes every 1000 ms.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						onTimer();
					}
				});
			}
		}, 0, 1000);
	}
	
	private void stopTimer() {
		if (mTimer != null) {
			// Stops further ticks after the activity is destroyed; it is null only if startTimer
			// never ran.
			mTimer.cancel();			
		}
	}


	private void onTimer() {
		updateView();
	}	

	/*
	 * ############################################################# Common Method
	 * ############################################################# doXXXX()
	 */

	private void doBack() {
		finish();
	}
	
	private void doSend(){
		requestAllowMultiDevice();
	}
	

	
	


	/*
	 * ############################################################# Network Request
	 * ############################################################# requestXXXX()
	 */
	private boolean requestAllowMultiDevice(){
		// The loading indicator is hidden in responseAllowMultiDevice when the reply arrives.
		showLoading();
		
		SV_ALLOW_MULTI_DEVICE_AUTH_REQ req = new SV_ALLOW_MULTI_DEVICE_AUTH_REQ();
		// Sends the request addressed to this class, with the reply expected as
		// SV_ALLOW_MULTI_DEVICE_AUTH_ACK.
		return sNetwork.sendWithTarget(req, getClass(), SV_ALLOW_MULTI_DEVICE_AUTH_ACK.class);
	}

	/*
	 * ############################################################# Network Response
	 * ############################################################# responseXXXX()
	 */
	private void responseAllowMultiDevice(SV_ALLOW_MULTI_DEVICE_AUTH_ACK res){
		hideLoading();

		// On a failed reply, the code and expiry already shown are left unchanged.
		if(res.isSuccess()){
			txt_code.setText(res.auth_code);
			mTimeEnd = res.time_end;
		}
	}
	
	
	/*
	 * ############################################################# Message Receive Proxy
	 * #############################################################
	 */
	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		// Passes only network responses of the multi-device ACK type to the handler; other
		// messages go only to the base class.
		if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;			
			if (res instanceof SV_ALLOW_MULTI_DEVICE_AUTH_ACK) {
				responseAllowMultiDevice((SV_ALLOW_MULTI_DEVICE_AUTH_ACK) res);
			}				
			
		}
	}	
}
