/*
 * Shows a full-screen translucent prompt with a start button and reports the user's choice through
 * an IRunnable<Boolean>. onCreate dims the screen behind the dialog, inflates the layout and calls
 * updateLayout. updateLayout routes clicks from three container layouts and the start button to
 * one shared listener. Every click closes the dialog first; the start button then passes true and
 * every other registered view passes false. setOnDialogListener can be called any time before a
 * click, and with no listener a click only closes the dialog.
 */
package com.calnotro.mobile.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.DataManager;
import com.calnotro.mobile.ui.dialog.interfaces.IRunnable;

public class AdviceStartDialog extends Dialog {

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables

	// == Models ==
	private DataManager mData;

	// == Listeners ==
	private IRunnable<Boolean> mListener;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors ( Public : 0 ~ )

	public AdviceStartDialog(Context context) {
		// The translucent no-title theme lets the layout's own containers fill the window while
		// the activity underneath shows through the dimmed background.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		////////////////////////////////////////////////////
		// 배경 어두워지게
		////////////////////////////////////////////////////

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		// FLAG_DIM_BEHIND with dimAmount 0.6 darkens whatever lies behind the dialog by 60
		// percent.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.6f;
		getWindow().setAttributes(lpWindow);

		////////////////////////////////////////////////////
		// Dialog 창 설정
		////////////////////////////////////////////////////

		setContentView(R.layout.view_advice_start_dialog);
		
		////////////////////////////////////////////////////
		// Initialize componetns
		////////////////////////////////////////////////////
		
		mData = DataManager.getInstance();

		////////////////////////////////////////////////////
		// Updating layout
		////////////////////////////////////////////////////

		updateLayout();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Event Methods ( Callback, Handler )

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Dismiss runs before the switch, so every registered view closes the dialog whichever
			// value is reported afterwards.
			dismiss();
			
			switch( v.getId() ) {
				case R.id.btn_advice_start_dialog_start: {
					if( mListener != null )
						mListener.run(true);
					break;
				}
				// Taps on any of the three nested layouts, or on any other view given this
				// listener, fall through to default and report false, so touching the backdrop
				// counts as declining.
				case R.id.rl_advice_start_dialog_container :
				case R.id.rl_advice_start_dialog :
				case R.id.rl_advice_start_dialog_content :
				default: {
			    	if( mListener != null )
			    		mListener.run(false);
					break;	
				}
			}
		}

	};

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	
	public void setOnDialogListener(IRunnable<Boolean> listener) {
		mListener = listener;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods 

	private void updateLayout() {

		View rl_root = findViewById( R.id.rl_advice_start_dialog_container );
		rl_root.setOnClickListener( mClickListener );
		
		View rl_advice_dialog = findViewById( R.id.rl_advice_start_dialog );
		rl_advice_dialog.setOnClickListener( mClickListener );
		
		View rl_advice_content = findViewById( R.id.rl_advice_start_dialog_content );
		rl_advice_content.setOnClickListener( mClickListener );
		
		View btn_start = findViewById( R.id.btn_advice_start_dialog_start );
		btn_start.setOnClickListener( mClickListener );
		
		TextView txt_title = (TextView) findViewById( R.id.txt_advice_start_dialog_title );
		// The title text comes from a fixed string resource and is set once, when onCreate runs on
		// first show.
		txt_title.setText(R.string.board_profile_ment_sex);
	}

}
