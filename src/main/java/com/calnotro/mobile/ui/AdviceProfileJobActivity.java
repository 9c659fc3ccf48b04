/*
 * Lists jobs from paired resource arrays and marks the stored choice. Any selection saves the job
 * in sUser and sends an SP_UPDATE_PROFILE_REQ with sex, age and job. A successful
 * SP_UPDATE_PROFILE_ACK marks the profile complete, sends the category list to UIApplication and
 * calls doNext. From the profile screen, doNext finishes with RESULT_OK; otherwise it tells
 * AdviceView the profile is complete and closes stacked screens. For an incomplete profile with
 * language "ko", a job is preselected and sent at once: "student" for ages 1 to 19, or the
 * address-book task's result for 20 and over.
 */
package com.calnotro.mobile.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPDATE_PROFILE_REQ;
import com.calnotro.mobile.ui.adapter.AdviceProfileSelectListAdapter;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;
import com.calnotro.mobile.ui.dialog.interfaces.IRunnable;
import com.calnotro.mobile.ui.view.AdviceView;
import com.calnotro.mobile.ui.view.advicectrl.GuessProfileJobWithAddressBookTask;

import java.util.ArrayList;
import java.util.List;

public class AdviceProfileJobActivity extends BaseActivity {
	
	ListView lst_select;
	
	private List<AdviceProfileItemData> mSelectList;
	private AdviceProfileSelectListAdapter mAdapter;
	private GuessProfileJobWithAddressBookTask mGuessProfileJobTask;
	private boolean mIsProfile;
	
	// Hardware Buttons
    @Override
    public void onBackPressed() {
    	doBack();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(!mIsRestart){
	        setContentView(R.layout.activity_advice_profile_job);
	        
	        Bundle extras = getIntent().getExtras();
	    	if(extras != null) {
	    		mIsProfile = extras.getBoolean("isProfile");
	    	}
	    	
	        initCommonView();
	        initListView();
	        processGuessJobType();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guessing task is stopped here because its callback updates the list and sends a
        // request on this activity.
        if(mGuessProfileJobTask != null){
        	mGuessProfileJobTask.stopTask();
        }
    }
    
    /****************************************************************************
     * 
     *           C l i c k
     * 
     ****************************************************************************/

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	switch (v.getId()) {
            //---------------------------------------
            // Header : Back button
            //---------------------------------------
            case R.id.btn_header_left:
            	doBack();
                break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	AdviceProfileItemData data = (AdviceProfileItemData)mAdapter.getItem(position);
            if (data != null) {
            	// A tap highlights, stores and sends at once; the screen is left only after a
            	// successful reply.
            	mAdapter.setSelect(data.code);
            	sUser.setAdviceProfileJob(data.code);
            	requestUpdatePofile();
            }
        }
    };
    
    private void initCommonView(){
		//////////////////////////////////////////////////////////
		// Set Header Title
		//////////////////////////////////////////////////////////
    	
		// Header : Back button
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
    	TextView txt_title = (TextView)findViewById(R.id.txt_header_title);
    	txt_title.setText(getString(R.string.board_profile_job_title));
    	
    	View rl_ment = findViewById(R.id.rl_ment);
    	if(mIsProfile){
    		rl_ment.setVisibility(View.GONE);
    	}
    }
    
    private void initListView(){
		//////////////////////////////////////////////////////////
		// Setup Select
		//////////////////////////////////////////////////////////
    	mSelectList = new ArrayList<AdviceProfileItemData>();
	    	
    	Resources res = getResources();
    	String [] keyArray = res.getStringArray(R.array.ProfileJobTypeKey);
    	String [] typeArray = res.getStringArray(R.array.ProfileJobType);
    	
    	// Keys and display names are paired by index, and keyArray's length drives the loop, so
    	// typeArray needs at least as many entries.
    	for(int i=0;i<keyArray.length;i++){
    		mSelectList.add(new AdviceProfileItemData(keyArray[i], typeArray[i]));
    	}
    	
    	lst_select = (ListView)findViewById(R.id.lst_select);
    	mAdapter = new AdviceProfileSelectListAdapter(getBaseContext(),mSelectList);
    	lst_select.setAdapter(mAdapter);
    	lst_select.setOnItemClickListener(mItemClickListener);
    	lst_select.invalidateViews();
    	
        // Only a complete profile gets its stored job marked here; an incomplete one may get a
        // guess instead.
        if(sUser.isAdviceProfileComplete()){
        	String job = sUser.getAdviceProfileJob();
        	if(!TextUtils.isEmpty(job)){
        		mAdapter.setSelect(job);
        	}
        }
    }
    
    // Guesses the job for Korean users: by age, or from the address book
    private void processGuessJobType(){
    	if(!sUser.isAdviceProfileComplete()){
    		UserManager user = UserManager.getInstance();
	    	String language = user.getLanguageCode();
	    	if("ko".equals(language)){
	    	    int userAge = sUser.getAdviceProfileAgeNumber();
	    		// For example, age 17 selects and sends "student", and age 25 starts the
	    		// address-book task; an age of 0 or less gets no guess and nothing is sent.
	    		if(userAge > 0 && userAge <= 19){
	    			mAdapter.setSelect("student");
	            	sUser.setAdviceProfileJob("student");
	            	requestUpdatePofile();
	    		}else if(userAge >= 20){
	    			// The loading indicator stays up until the callback hides it; a null result
	    			// leaves nothing selected and sends no request.
	    			showLazyLoading();
	    			mGuessProfileJobTask = new GuessProfileJobWithAddressBookTask(this, 
	    		    		new IRunnable<String>(){
	    				public void run(final String result) {
	    					// The result is dropped if the activity is already finishing, so a
	    					// closing screen is not updated.
	    					if(!isFinishing()){
		    		            try{
		    		            	hideLazyLoading();
		    		                if(StringUtils.isNotNull(result)) {
		    		                	mAdapter.setSelect(result);
		    		                	sUser.setAdviceProfileJob(result);
		    		                	requestUpdatePofile();
		    		                }
		    		            }catch(Exception ex){
		    		                ex.printStackTrace();
		    		            }
	    					}
	    		        }
	    			});
	    			mGuessProfileJobTask.start(new Void[]{null});
	    		}
	    	}
    	}
    }
    
    private void doBack(){
    	finish();
    }
    
    private void doNext(){
    	if(mIsProfile){
    		setResult(Activity.RESULT_OK);
            finish();
    	}else{
    		sMessage.send(MessageType.ADVICE_PROFILE_COMPLETE, null, AdviceView.class);
    		// Outside the profile flow, this is the step after the age screen, so AdviceView gets
    		// ADVICE_PROFILE_COMPLETE with no payload before sStack.finishAll(1) runs.
    		sStack.finishAll(1);
    	}
    }
    
    /****************************************************************************
     * 
     *           S o c k e t    R e q u e s t / R e s p o n s e
     * 
     ****************************************************************************/
    
    private boolean requestUpdatePofile(){
    	// The analytics event is sent only while the profile is incomplete; since a successful
    	// reply marks it complete, later changes send no event.
    	if(!sUser.isAdviceProfileComplete()){
    		EasyTracker easyTracker = EasyTracker.getInstance(this);
    		if (easyTracker != null) {
    		  easyTracker.send(
    		    MapBuilder.createEvent(
    		      "board",     // Event category (required)
    		      "profile",  // Event action (required)
    		      "",   // Event label
    		      null)            // Event value
    		    .build()
    		  );
    		}
    	}
    	// Loading is hidden only on a failed reply; on success doNext leaves the screen instead.
    	showLazyLoading();
		SP_UPDATE_PROFILE_REQ req = new SP_UPDATE_PROFILE_REQ();
		req.sex = sUser.getAdviceProfileSex();
        // As in the profile screen, an empty or non-numeric stored age makes parseInt throw
        // NumberFormatException.
        req.age = Integer.parseInt(sUser.getAdviceProfileAge());
		req.occupation = sUser.getAdviceProfileJob();
		return sNetwork.sendWithTarget(req, this.getClass(), SP_UPDATE_PROFILE_ACK.class);
    }
    
    private void responseUpdatePofile(SP_UPDATE_PROFILE_ACK res){
		// On failure, the selection stays and the user can pick again, which sends a new request.
		if(!res.isSuccess()){
			hideLazyLoading();
		} else {
			sUser.setAdviceProfileComplete(true);
			sMessage.send(MessageType.APP_UPDATE_CATEGORY_LIST, res.category_list,UIApplication.class);
			// Completion is recorded before doNext, so reopening this screen marks the job instead
			// of guessing again.
			doNext();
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
			if(res instanceof SP_UPDATE_PROFILE_ACK){
				responseUpdatePofile((SP_UPDATE_PROFILE_ACK)res);
			}
			break;
		}
    }
}
