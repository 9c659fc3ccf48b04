/*
 * Shows the registration-complete screen, counts the device's contacts in a background task, and
 * then sends a profile update whose age is derived from that count. The profile ACK comes back
 * through onMessageReceive, which forwards its category list to the application, hides the loading
 * view and sets mIsRegisteredProfile. Pressing done either launches MainActivity straight away
 * once that flag is set, or shows loading and starts a repeating timer whose ticks call
 * __goMainActivity on the UI thread. mIsLauncedMainActivity keeps MainActivity from being started
 * more than once, whether the launch comes from a tap or a timer tick.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.task.BaseForegroundTask;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_REQ;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RegisterCompleteActivity extends BaseActivity {
	/**
	 * Created by __startTimer and never reset to null afterwards, so doComplete's null check
	 * starts it at most once; onDestroy cancels it.
	 */
	private Timer mNetworkTimer;

	private RegistTempProfileTask mRegisteProfileTask;
	
	/**
	 * Set in the finally block of responseUpdatePofile, so it becomes true even when forwarding
	 * the category list throws.
	 */
	private AtomicBoolean mIsRegisteredProfile = new AtomicBoolean(false);
	/**
	 * Makes __goMainActivity a one-shot: later taps and timer ticks see true and do nothing.
	 */
	private AtomicBoolean mIsLauncedMainActivity = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mIsRestart comes from BaseActivity; when it is set, the layout, the listeners and the
		// contact-count task are all skipped.
		if (!mIsRestart) {
			setContentView(R.layout.activity_register_complete);
			initCommonView();

	        mRegisteProfileTask = new RegistTempProfileTask();
	        mRegisteProfileTask.start();
		}
	}

	private void initCommonView() {
		findViewById(R.id.btn_done).setOnClickListener(mClickListener);
		
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        String title = getString(R.string.register_complete_title);
        // The title resource carries HTML markup, so it is rendered through Html.fromHtml rather
        // than set as plain text.
        txt_title.setText(Html.fromHtml(title));
        
        View txt_text_right_message = findViewById(R.id.txt_text_right_message);
        int bubbleColor = Color.parseColor("#FFb0c7db");
        // SRC_ATOP keeps the bubble drawable's shape and alpha but paints its pixels with the
        // opaque colour parsed above.
        txt_text_right_message.getBackground().setColorFilter(bubbleColor, PorterDuff.Mode.SRC_ATOP); 
	}

    /**
     * The empty body swallows back presses, so the done button is the only way forward from this
     * screen.
     */
    @Override
    public void onBackPressed() {
    }
	
	
    @Override	protected void onDestroy() {
    	super.onDestroy();
    	
    	// Cancels the repeating timer so its ticks stop posting launch attempts once the activity
    	// is destroyed.
    	__stopTimer();
    }

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_done:
					doComplete();
					break;
				default:
					break;
			}
		}
	};

	private void doComplete() {
		if (mIsRegisteredProfile.get()) {
			__goMainActivity();
			// Disabling the button after launching stops further taps from re-entering doComplete.
			findViewById(R.id.btn_done).setClickable(false);
		} else {
			// Only the first tap before the ACK arrives starts loading and the timer; later taps
			// find mNetworkTimer set and do nothing.
			if (mNetworkTimer == null) {
				showLoading();
    			__startTimer();
			}
		}
	}
	
	private void __goMainActivity() {
		if (!mIsLauncedMainActivity.get()) {
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			intent.putExtra("isRegisterCompleted", true);
			startWithClear(intent);

			overridePendingTransition(R.anim.anim_window_dummy, R.anim.anim_slow_fade_out);
			// Set only after startWithClear, so a second call that arrives during this same call
			// still sees false.
			mIsLauncedMainActivity.set(true);
		}
	}
	
    private void __startTimer() {
		mNetworkTimer = new Timer();
		// Delay 0 and period 5000 ms mean the first tick runs immediately and then again every
		// five seconds. Each tick hops to the UI thread, because Timer runs on its own thread.
		// isFinishing is checked again inside the Runnable because the activity may finish between
		// the post and the run.
		mNetworkTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
				    		if (!isFinishing()) {
				    			__goMainActivity();
				    		}
						}
					});
				}
			}
		}, 0, 5000);
    }
    
    private void __stopTimer() {
    	if (mNetworkTimer != null) {
    		mNetworkTimer.cancel();
    	}
    }

	/**
	 * Example: 150 contacts keeps age 17, while 200 or more gives 20; sex and occupation are
	 * fixed. The same values are written into sUser before the request is sent.
	 */
	private boolean requestUpdatePofile(int totalContactCount) {
		SP_UPDATE_PROFILE_REQ req = new SP_UPDATE_PROFILE_REQ();
		req.sex = "male";
		req.occupation = "student";

		// Age is guessed from the number of contacts on the device
		int age = 17;
		if (totalContactCount >= 200) {
			age = 20;
		}

		req.age = age;
		
		sUser.setAdviceProfileAge(String.valueOf(age));
    	sUser.setAdviceProfileSex(req.sex);
    	sUser.setAdviceProfileJob(req.occupation);

		// Targeting this class routes the SP_UPDATE_PROFILE_ACK back into this activity's
		// onMessageReceive.
		return sNetwork.sendWithTarget(req, getClass(), SP_UPDATE_PROFILE_ACK.class);
	}

	private void responseUpdatePofile(SP_UPDATE_PROFILE_ACK res) {
		// If the activity is finishing, the ACK is dropped and mIsRegisteredProfile stays false.
		if (!isFinishing()) {
	    	try {
	    		sMessage.send(MessageType.APP_UPDATE_CATEGORY_LIST, res.category_list, UIApplication.class);
	    		
	    		hideLoading();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally { 		
	    		mIsRegisteredProfile.set(true);
	    	}
    	}
	}
    
    @Override
    public void onMessageReceive(MessageData message) {
    	super.onMessageReceive(message);

    	if (message.type == MessageType.NETWORK_RESPONSE) {
        	// Assumes every NETWORK_RESPONSE carries a BaseTcpResponse; ACK types other than the
        	// profile one are ignored here.
        	BaseTcpResponse res = (BaseTcpResponse) message.data;
    		if (res instanceof SP_UPDATE_PROFILE_ACK) {
        		responseUpdatePofile((SP_UPDATE_PROFILE_ACK)res);
        	}
    	}
    }
    
    /**
     * Reads the contact count off the main thread, then in onPostExecute sends the profile
     * request, unless the task was cancelled or the activity is finishing.
     */
    class RegistTempProfileTask extends BaseForegroundTask<Void, Void, Void> {
    	private int totalContactCount = 0;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
            // Only _ID is projected because the code needs just the row count, not any contact
            // data.
            final String[] projection = new String[]{ContactsContract.Contacts._ID};
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;

			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
				if (cursor != null) {
					// A null cursor or a thrown exception leaves the count at 0, which
					// requestUpdatePofile turns into age 17.
					totalContactCount = cursor.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the cursor even when getCount or the query throws.
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!__isStop()) {
				requestUpdatePofile(totalContactCount);
			}
		}
		
		private boolean __isStop() {
			return (isCancelled() || isFinishing());
		}
	}
}
