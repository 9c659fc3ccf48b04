/*
 * Takes a two-digit age, stores it in sUser, and moves on as soon as a valid value is typed or
 * Done is pressed. Opened from the profile screen (isProfile true), it finishes with RESULT_OK.
 * Otherwise it hides the keyboard and opens the job screen.
 */
package com.calnotro.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotro.mobile.R;

public class AdviceProfileAgeActivity extends BaseActivity {
	
	EditText edt_age;
	private boolean mIsProfile;
	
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
    
// Hardware Buttons
    @Override
    public void onBackPressed() {
    	doBack();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(!mIsRestart){
	        setContentView(R.layout.activity_advice_profile_age);

	    	Bundle extras = getIntent().getExtras();
	    	if(extras != null) {
	    		// Without extras, mIsProfile stays false, which selects the path that goes on to
	    		// the job screen.
	    		mIsProfile = extras.getBoolean("isProfile");
	    	}
	    	
	        // initCommonView must run after mIsProfile is read, because it hides rl_ment in the
	        // profile case.
	        initCommonView();
	        initEditView();
        }
	}
	
    private void initCommonView(){
		//////////////////////////////////////////////////////////
		// Set Header Title
		//////////////////////////////////////////////////////////
    	
		// Header : Back button
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
    	TextView txt_title = (TextView)findViewById(R.id.txt_header_title);
    	txt_title.setText(getString(R.string.board_profile_age_title));
    	
    	View rl_ment = findViewById(R.id.rl_ment);
    	if(mIsProfile){
    		rl_ment.setVisibility(View.GONE);
    	}
    }
    
    private void initEditView(){

    	edt_age = (EditText)findViewById(R.id.edt_age);

        String age = sUser.getAdviceProfileAge();
        // The stored age is prefilled only for a complete profile, with the cursor placed after
        // it.
        if(sUser.isAdviceProfileComplete() && !TextUtils.isEmpty(age)){
            edt_age.setText(age);
            int position = edt_age.length();
            edt_age.setSelection(position,position);
        }
    	
    	edt_age.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				int length = s.length();
				// More than two characters means the user typed into a full field, so only the
				// newly inserted text is kept; for example, typing "3" after "25" gives start 2
				// and count 1, and the field becomes "3". That setText calls this method again
				// with length 1, which does nothing.
				if(length > 2){
					// Keep only the newly typed characters
					String number = text.substring(start, start+count);
					edt_age.setText(number);
					edt_age.setSelection(number.length());
				} else if(text.length() == 2){
					int age = 0;
					try{
						age = Integer.parseInt(text);
					}catch(Exception e){}
					if(age < 12){
						text = "";
                        edt_age.setText(text);
                        edt_age.setSelection(text.length());
					} else {
						sUser.setAdviceProfileAge(text);
						doNext();
					}
				}
			}
		});
    	
    	edt_age.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isConsumed = false;
                // Every Done press is consumed, but only two-character text is accepted, and the
                // under-12 check used while typing is not applied here.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    isConsumed = true;
                	String text = edt_age.getText().toString();
                	if(text.length() == 2){
                		sUser.setAdviceProfileAge(text);
                		doNext();
                	}
                }
                return isConsumed;
            }
        });

    }
    
    private void doBack(){
        finish();
    }


    private void doNext(){
    	if(mIsProfile){
    		setResult(Activity.RESULT_OK);
            finish();
    	} else {
    		sKeyboard.hideKeyboard(edt_age);
        	// Opening the job screen is posted so it runs after the current callback, once the
        	// keyboard has been hidden.
        	new Handler().post(new Runnable() {
                public void run () {
                	Intent i = new Intent(getBaseContext(), AdviceProfileJobActivity.class);
                    i.putExtra("isProfile", mIsProfile);
                    start(i);
                }
            });
    	}
    }
}
