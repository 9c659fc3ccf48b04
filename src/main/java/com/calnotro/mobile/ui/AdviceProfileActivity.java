/*
 * Shows the user's advice profile (sex, age, job and country) and lets each row open an editor
 * screen. The sex, age and job editors are started for a result. When one returns without
 * cancelling, the rows are refreshed from sUser and an SP_UPDATE_PROFILE_REQ is sent with the
 * stored values. Its SP_UPDATE_PROFILE_ACK comes back through onMessageReceive; on success it
 * marks the profile as changed and forwards the category list to UIApplication. Leaving the screen
 * then tells AdviceView with ADVICE_PROFILE_CHANGE, but only if an update succeeded.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_REQ;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;
import com.calnotro.mobile.ui.view.AdviceView;

import java.util.Locale;

public class AdviceProfileActivity extends BaseActivity {
	
	/**
	 * These codes tell onActivityResult which editor returned; all three share the same handling.
	 */
	private static final int REQUEST_ADVICE_PROFILE_SEX = 1;
	private static final int REQUEST_ADVICE_PROFILE_AGE = 2;
	private static final int REQUEST_ADVICE_PROFILE_JOB = 3;

	TextView txt_sex;
	TextView txt_age;
	TextView txt_job;
	TextView txt_country;
	
	private ResourceTypeHelper mTypeHelper;
	/**
	 * Set only by a successful update response and read in doBack to decide whether AdviceView is
	 * notified.
	 */
	private boolean mIsProfileChanged;
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	switch (v.getId()) {
            case R.id.rl_sex:
                doSex();
                break;
            case R.id.rl_age:
                doAge();
                break;
            case R.id.rl_job:
                doJob();
                break;
            case R.id.rl_country:
                doCountry();
                break;
            //---------------------------------------
            // Header : Back button
            //---------------------------------------
            case R.id.btn_header_left:
                doBack();
                break;
            }
        }
    };

	/****************************************************************************
	 * 
	 *           A c t i v i t y
	 * 
	 ****************************************************************************/
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup runs only when mIsRestart is false; the helper must be assigned before
        // initCommonView, because its updateView call uses the helper.
        if(!mIsRestart){
	        setContentView(R.layout.activity_advice_profile);
	        
	        mTypeHelper = ResourceTypeHelper.getInstance();
	        
	        initCommonView();
        }
    }
    
    private void initCommonView(){
		//////////////////////////////////////////////////////////
		// Set Header Title
		//////////////////////////////////////////////////////////
    	
		// Header : Back button
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
    	TextView txt_title = (TextView)findViewById(R.id.txt_header_title);
    	txt_title.setText(getString(R.string.board_profile_title));

        findViewById(R.id.rl_sex).setOnClickListener(mClickListener);
        findViewById(R.id.rl_age).setOnClickListener(mClickListener);
        findViewById(R.id.rl_job).setOnClickListener(mClickListener);
        findViewById(R.id.rl_country).setOnClickListener(mClickListener);
        
        txt_sex = (TextView) findViewById(R.id.txt_sex);
        txt_age = (TextView) findViewById(R.id.txt_age);
        txt_job = (TextView) findViewById(R.id.txt_job);
        txt_country = (TextView) findViewById(R.id.txt_country);
        
        updateView();
    }
    
    private void updateView(){
        // Job and sex are stored as codes and shown through the type helper, while age is shown
        // exactly as stored.
        String job = mTypeHelper.getProfileType(sUser.getAdviceProfileJob());
        String sex = mTypeHelper.getProfileType(sUser.getAdviceProfileSex());
        String age = sUser.getAdviceProfileAge();
        String country_code = sUser.getAdviceProfileCountry();
        // A locale with an empty language and the stored country code gives the country name in
        // the device's language; for example "FR" shows as "France" on an English device.
        Locale locale = new Locale("", country_code);
    	String country = locale.getDisplayCountry();

        txt_job.setText(job);
        txt_sex.setText(sex);
        txt_age.setText(age);
        txt_country.setText(country);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
            case REQUEST_ADVICE_PROFILE_SEX:
            case REQUEST_ADVICE_PROFILE_AGE:
            case REQUEST_ADVICE_PROFILE_JOB:
                // Only RESULT_CANCELED counts as a cancel; any other result refreshes and updates.
                // The age and job editors write their value into sUser before finishing, so the
                // returned Intent is not read.
                onProfileChanged((resultCode == RESULT_CANCELED),requestCode,data);
                break;
        }
    }

    // Hardware Buttons
    @Override
    public void onBackPressed() {
    	doBack();
    }
    
	private void doBack(){
		if(mIsProfileChanged){
			// The notification has no payload and is sent only after at least one successful
			// update.
			sMessage.send(MessageType.ADVICE_PROFILE_CHANGE, null, AdviceView.class);
		}
		finish();
	}

	/****************************************************************************
	 * 
	 *           C l i c k
	 * 
	 ****************************************************************************/
	
	private void doSex(){
		Intent i = new Intent(getBaseContext(), AdviceProfileSexActivity.class);
		// isProfile tells the editor it was opened from this screen; the age and job editors then
		// finish with a result instead of moving on to the next step.
		i.putExtra("isProfile", true);
		startActivityForResult(i, REQUEST_ADVICE_PROFILE_SEX);
    }
	
	private void doAge(){
		Intent i = new Intent(getBaseContext(), AdviceProfileAgeActivity.class);
		i.putExtra("isProfile", true);
		startActivityForResult(i, REQUEST_ADVICE_PROFILE_AGE);
    }
	
	private void doJob(){
		 Intent i = new Intent(getBaseContext(), AdviceProfileJobActivity.class);
		 i.putExtra("isProfile", true);
		 startActivityForResult(i, REQUEST_ADVICE_PROFILE_JOB); 
   }
	
	private void doCountry(){
		// The country picker is started without a result, so choosing a country causes neither a
		// refresh nor a server update here.
		Intent intent = new Intent(getBaseContext(), RegisterPhoneCountryActivity.class);
		intent.putExtra("isBoard",true);
		intent.putExtra("countryCode",sUser.getAdviceProfileCountry());
		startActivity(intent);
	}
	
	/****************************************************************************
	 * 
	 *           P r o f i l e    C h a n g e d
	 * 
	 ****************************************************************************/
	
	private void onProfileChanged(boolean isCancel, int requestCode, Intent data){
		// A cancelled editor leaves both the view and the server untouched.
		if(!isCancel) {
	        updateView();
	        requestUpdatePofile();
		}
	}
	
	private boolean requestUpdatePofile(){
		SP_UPDATE_PROFILE_REQ req = new SP_UPDATE_PROFILE_REQ();
		req.sex = sUser.getAdviceProfileSex();
        // Age is stored as a string; an empty or non-numeric value makes parseInt throw
        // NumberFormatException here.
        req.age = Integer.parseInt(sUser.getAdviceProfileAge());
		req.occupation = sUser.getAdviceProfileJob();
		// The reply is expected as SP_UPDATE_PROFILE_ACK and handled in onMessageReceive; callers
		// ignore the returned boolean.
		return sNetwork.sendWithTarget(req, this.getClass(), SP_UPDATE_PROFILE_ACK.class);
	}
	
	private void responseUpdatePofile(SP_UPDATE_PROFILE_ACK res){
		if (res.isSuccess()) {
			// A failed reply leaves the flag unchanged; on success, the new category list is
			// passed to UIApplication.
			mIsProfileChanged = true;
			sMessage.send(MessageType.APP_UPDATE_CATEGORY_LIST, res.category_list,UIApplication.class);
		}
	}
	
	/****************************************************************************
	 * 
	 *           M e s s a g e    R e c e i v e
	 * 
	 ****************************************************************************/
	
	public void onMessageReceive(MessageData message) {
	    super.onMessageReceive(message);
		switch(message.type){
		case NETWORK_RESPONSE:
			BaseTcpResponse res = (BaseTcpResponse)message.data;
			// Any other network response type reaching this screen is ignored.
			if(res instanceof SP_UPDATE_PROFILE_ACK){
				responseUpdatePofile((SP_UPDATE_PROFILE_ACK)res);
			} 
			break;
		}
	}


}
