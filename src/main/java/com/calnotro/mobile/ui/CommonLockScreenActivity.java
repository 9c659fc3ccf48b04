/*
 * Lock screen that collects a four-digit code from the soft keyboard and compares its SHA-1 based
 * hash with the code stored by the user manager. Key events arrive through the InputConnectionView
 * listener, which edits mPassword and calls updateCodeView to light one indicator per digit. At
 * four digits, a match marks the data manager unlocked, messages MainActivity when launched with
 * isFirst, and closes. A mismatch clears the entry, shakes the indicators and shows an error
 * toast. Back finishes every activity in the stack.
 */
package com.calnotro.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.ActivityStackManager;
import com.calnotro.mobile.common.manager.DataManager;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.KeyboardHelper;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.ui.custom.InputConnectionView;

public class CommonLockScreenActivity extends Activity {

	protected final String TAG = getClass().getSimpleName();

	private UserManager mUser;
	private DataManager mData;
	private KeyboardHelper mKeyboard;
	private ActivityStackManager mStack;
	private MessageManager mMessage;

	View rl_root, ll_lock_code;
	private String mPassword;
	private InputConnectionView mInputView;
	private boolean mIsFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lockscreen);
		// FLAG_SECURE keeps the code entry out of screenshots and recent-app thumbnails.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		Bundle args = getIntent().getExtras();
		if (args != null) {
			mIsFirst = args.getBoolean("isFirst");
		}

		// The managers must be fetched before initComponents uses mKeyboard, and initCodeView
		// reads the indicator views that initComponents' layout provides.
		initialize();
		initComponents();
		initCodeView();
	}

	private void initialize() {
		mUser = UserManager.getInstance();
		mData = DataManager.getInstance();
		mKeyboard = KeyboardHelper.getInstance();
		mStack = ActivityStackManager.getInstance();
		mMessage = MessageManager.getInstance();
	}

	private void initComponents() {
		rl_root = findViewById(R.id.rl_root);
		ll_lock_code = findViewById(R.id.ll_lock_code);

		mInputView = (InputConnectionView) findViewById(R.id.rl_lock_code);
		mInputView
				.setOnInputConnectionViewListener(mInputConnectionViewListenernew);

		// Keyboard events stay disabled while locked and are enabled again only after a correct
		// code.
		mKeyboard.setEventEnable(false);
		mKeyboard.showKeyboard(mInputView);
	}

	private void initCodeView() {
		mPassword = "";
		updateCodeView();
	}

	private void updateCodeView() {
		int selectCount = mPassword.length();
		ViewGroup codeGroup = (ViewGroup) findViewById(R.id.ll_lock_code);
		for (int i = 0; i < codeGroup.getChildCount(); i++) {
			View child = codeGroup.getChildAt(i);

			// With two digits entered, children 0 and 1 are selected and the rest cleared.
			if (i < selectCount) {
				child.setSelected(true);
			} else {
				child.setSelected(false);
			}
		}
		// mPassword never exceeds four digits, because at four it either finishes the activity or
		// is reset by initCodeView.
		if (selectCount == 4) {
			if (checkValidCode()) {
				mData.setUnlock(true);
				mStack.setLockScreen(true);

				if (mIsFirst) {
					// 비밀번호 성공
					mMessage.send(MessageType.MAIN_FIRST_UNLOCK, null,
							MainActivity.class);
				}

				mKeyboard.hideKeyboard(mInputView);
				finish();
				overridePendingTransition(R.anim.anim_window_dummy,
						R.anim.anim_window_zoom_out);
				mKeyboard.setEventEnable(true);

			} else {
				initCodeView();
				Animation startAnimation = AnimationUtils.loadAnimation(
						getBaseContext(), R.anim.anim_shake);
				ll_lock_code.startAnimation(startAnimation);
				ToastUtils.showToast(getString(R.string.setting_lock_error1));
			}
		}
	}

	private boolean checkValidCode() {
		String password = mUser.getLockCode();
		// An empty stored lock code accepts any four digits; otherwise the stored value must equal
		// the hash of the entered string.
		return (TextUtils.isEmpty(password) || password.equals(MathUtils
				.getSha1To64String(mPassword)));
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// INPUT CONNECTION VIEW
	// ///////////////////////////////////////////////////////////////////////////////////

	private InputConnectionView.OnInputConnectionViewListener mInputConnectionViewListenernew = new InputConnectionView.OnInputConnectionViewListener() {

		@Override
		public void onKeyClick(int unicode) {
			// Despite the parameter name, values are Android key codes; KEYCODE_0 through
			// KEYCODE_9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives the digit 7.
			if (unicode >= KeyEvent.KEYCODE_0 && unicode <= KeyEvent.KEYCODE_9) {
				int code = unicode - KeyEvent.KEYCODE_0;
				mPassword = mPassword + String.valueOf(code);
				updateCodeView();
			} else if (unicode == KeyEvent.KEYCODE_DEL) {
				int length = mPassword.length();
				// Delete on an empty entry does nothing and skips the redraw.
				if (length > 0) {
					mPassword = mPassword.substring(0, length - 1);
					updateCodeView();
				}
			}
		}

		@Override
		public void onBackPress() {
			// Finishing the whole stack along with this activity means Back does not return to the
			// screens under the lock.
			mStack.finishAll();
			finish();
		}

	};
}
