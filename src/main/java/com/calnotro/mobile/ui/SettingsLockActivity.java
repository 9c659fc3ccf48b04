/*
 * Runs a two-step screen for setting a four-digit lock code, and a one-step screen for removing
 * it. The extra "password" tells the two setting steps apart: the first step has no extra and
 * collects a code, then starts a second instance of this activity carrying that code in the extra.
 * The second step accepts only the same digits and then stores them. Digits from the custom input
 * view build up mPassword, and updateCodeView redraws the indicators and checks the entry once it
 * reaches four digits.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.ui.custom.InputConnectionView;
import com.calnotro.mobile.ui.view.SettingsView;

public class SettingsLockActivity extends BaseActivity {
	

	// VIEW Variable
	View ll_lock_code;
	
	// Variable
	private boolean mIsLock;
	private String mPassword;
	/**
	 * Set only on the second (confirm) step of setting a code; when it is empty, the screen is on
	 * the first step.
	 */
	private String mRePassword;
	

	
	// Set Event
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_left:
				doBack();
				break;

			}
		}
	};



	/*
	 * ############################################################# Base Method
	 * ############################################################# onCreate(...)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!mIsRestart) {
			setContentView(R.layout.activity_settings_lock);
			initIntent();
			initCommonView();
			initInputView();
		}
	}

	private void initIntent() {
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			// The first digits entered, passed in by the first step's doNext.
			mRePassword 		= bundle.getString("password");
		}
		mPassword = "";
		// If lock mode is currently off, this screen sets a code; if it is on, the screen removes
		// it.
		mIsLock = !sUser.isLockMode();

	}

	private void initCommonView() {

		// #1. Event Setting
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);

		// #2. Util Setting
		TextView txt_header_title = (TextView) findViewById(R.id.txt_header_title);
		txt_header_title.setText(getString(R.string.setting_lock_title));
		String title = null;
		String ment = null;
		TextView title_txt = (TextView) findViewById(R.id.txt_title);
		TextView ment_txt = (TextView) findViewById(R.id.txt_ment);
		
		if (mIsLock) {
			// An empty mRePassword means the first entry; otherwise the message asks for the code
			// to be entered again.
			if (TextUtils.isEmpty(mRePassword)) {
				title = getString(R.string.setting_lock_text_lock);
				ment = getString(R.string.setting_lock_ment);
			} else {
				title = getString(R.string.setting_lock_text_lock);
				ment = getString(R.string.setting_lock_ment_re);
			}
		} else {
			title = getString(R.string.setting_lock_text_unlock);
			ment = getString(R.string.setting_lock_ment);
		}
		title_txt.setText(title);
		ment_txt.setText(ment);	
		

		// updateCodeView needs mPassword, which initIntent has already set to "", so initIntent
		// must run first.
		ll_lock_code 		= findViewById(R.id.ll_lock_code);
		updateCodeView();

	}
	


	
	/*
	 ********************************************************************************* 
	 * Virtual Keyboard Input Event Custom Method 								 *
	 ********************************************************************************* 
	 */		
	
	private InputConnectionView mInputView;
	private void initInputView() {
		mInputView 			= (InputConnectionView) findViewById(R.id.rl_lock_code);
		mInputView.setOnInputConnectionViewListener(mInputConnectionViewListenernew);			
		sKeyboard.showKeyboard(mInputView);
	}
	
	private InputConnectionView.OnInputConnectionViewListener mInputConnectionViewListenernew = new InputConnectionView.OnInputConnectionViewListener() {		
		@Override
		public void onKeyClick(int keycode) {
			
				// Key codes 0 to 9 are consecutive, so subtracting KEYCODE_0 gives the digit:
				// KEYCODE_7 minus KEYCODE_0 is 7.
				if(keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9){
					int number = keycode - KeyEvent.KEYCODE_0;
					mPassword += String.valueOf(number);
					updateCodeView();
				}else if(keycode == KeyEvent.KEYCODE_DEL){
					int length = mPassword.length();
					// Delete on an empty entry does nothing.
					if(length > 0){
						int getText_len = length-1;
						mPassword = mPassword.substring(0, getText_len);					

						updateCodeView();
					}
				}
		}	

		@Override
		public void onBackPress() {
			doBack();
		}
	};	
	
	private void updateCodeView(){
		int selectCount = mPassword.length();
		ViewGroup codeGroup = (ViewGroup) findViewById(R.id.ll_lock_code);
		// Selects one indicator per digit entered; with "12" and four children, children 0 and 1
		// are selected and 2 and 3 are not.
		for(int i=0; i<codeGroup.getChildCount(); i++){
			View child = codeGroup.getChildAt(i);
			if(i < selectCount){
				child.setSelected(true);
			}else {
				child.setSelected(false);
			}
		}			
		
		
		// An entry is judged as soon as it reaches four digits.
		if(selectCount >= 4){
			if(checkValidCode()){
				//정상
				mRootView.post(new Runnable() {					
					@Override
					public void run() {
						// Posted so it runs after the current key handling and redraw have
						// finished.
						doNext();						
					}
				});
			}else{
				//실패
				mPassword = "";
				// This recursive call sees length 0, so it only clears the indicators and does not
				// recurse again.
				updateCodeView();
				
				Animation ani = AnimationUtils.loadAnimation(getBaseContext(), R.anim.anim_shake);
				ll_lock_code.startAnimation(ani);
				ToastUtils.showToast(getString(R.string.setting_lock_error1));
			}
		}
	}
	
	private boolean checkValidCode(){
		boolean result = false;
		if(mIsLock){
			// On the first step any four digits pass; on the confirm step the digits must equal
			// the first entry.
			if(TextUtils.isEmpty(mRePassword) || mRePassword.equals(mPassword)){
				result = true;
			}
		}else{
			String storeCode = sUser.getLockCode();
			// With no stored code, any entry passes; otherwise the entry is converted by
			// getSha1To64String before it is compared with the stored value.
			if(TextUtils.isEmpty(storeCode) || storeCode.equals(MathUtils.getSha1To64String(mPassword))){
				result = true;
			}
		}

		return result;
	}


	/*
	 * ############################################################# Common Method
	 * ############################################################# doXXXX()
	 */

	private void doBack() {
		finish();
	}
	
	private void doNext(){
		if(mIsLock){
			if(TextUtils.isEmpty(mRePassword)){
				Intent intent = new Intent(getBaseContext(), SettingsLockActivity.class);
				intent.putExtra("password", mPassword);
				startActivity(intent);	
				// Clears this first-step screen after the confirm step starts, so the entry is
				// empty when the user comes back to it.
				mRootView.post(new Runnable() {					
					@Override
					public void run() {
						mPassword = "";
						updateCodeView();					
					}
				});
			}else{
				// Stores the confirmed digits, closes the screens through sStack and tells
				// SettingsView that the lock setting changed.
				sUser.setLockCode(mRePassword);
				sStack.finishAll(1);
				sMessage.send(MessageType.SETTINGS_LOCK_UPDATE, null, SettingsView.class);
			}
		}else{
			// Removing the lock stores an empty code, then runs the same close-and-notify steps as
			// setting one.
			sUser.setLockCode("");
			sStack.finishAll(1);
			sMessage.send(MessageType.SETTINGS_LOCK_UPDATE, null, SettingsView.class);
		}
	}

}
