/*
 * Shows a speech-balloon hint beside an anchor view, built on CustomPopupWindow, and tells an
 * IRunnable<Boolean> when the balloon goes away. The constructor inflates the balloon layout, sets
 * it as the content, reports true to the listener on each dismissal and closes the window on the
 * first touch. show places the balloon below the anchor and shifts it left when it would run past
 * the right edge of the screen. setText and setBackground change the guide text view.
 */
package com.calnotro.mobile.ui.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.ui.dialog.interfaces.IRunnable;

public class ContactViewBalloonPopup extends CustomPopupWindow {

	private final Context mContext;
	private final ViewGroup mRoot;
	private final LayoutInflater mInflater;
	private TextView txt_contact_guide;
	private IRunnable<Boolean> mListener;

	public ContactViewBalloonPopup(View anchor, IRunnable<Boolean> listener) {
		super(anchor);
		
		// The listener must not be null, because the dismiss callback calls it without a check.
		mListener = listener;
		
		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mRoot = (ViewGroup) mInflater.inflate(R.layout.popup_contactview_balloon, null);
		txt_contact_guide = (TextView) mRoot.findViewById(R.id.txt_contact_guide);

		// setup the window
		setContentView(mRoot);
		
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mListener.run(true);
			}
		});
		
		// Any touch on the balloon closes it
		mRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking with ACTION_MASK strips the pointer index, so only a plain ACTION_DOWN
				// closes the window and a second finger's down does not match.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					try {
						window.dismiss();
					}
					catch( Exception ex ) {
						ex.printStackTrace();
					}
					// Returning false leaves the touch unconsumed after starting the dismissal.
					return false;
				}
					
				return false;
			}
		});
	}
	
	public void show() {
		
		preShow();

		int xPos = 0;
		int yPos = 0;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);
		
		// A negative screen x is replaced by the parent's left plus the anchor's left offset
		// within that parent.
		if( location[0] < 0 )
			location[0] = ((ViewGroup)anchor.getParent()).getLeft() + anchor.getLeft();
		
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
				+ anchor.getHeight());

		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		//measure the view
		mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mRoot.getMeasuredHeight();
		int rootWidth = mRoot.getMeasuredWidth();

		DisplayMetrics dm = new DisplayMetrics();
		
		windowManager.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// automatically get X coord of popup (top left)
		if ((anchorRect.left + rootWidth) > screenWidth) {
			// On right overflow, xPos = left − balloonWidth + anchorWidth. For example, left
			// 600, anchor 100 and balloon 300 give 400.
			xPos = anchorRect.left - rootWidth;
			xPos += anchor.getWidth();
		} else {
			// A wider anchor centres the balloon under it: an anchor with left 100 and width 200,
			// and a balloon of width 120, give centerX 200 and xPos 140. Otherwise the balloon
			// starts at the anchor's left edge.
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		// The balloon's top edge sits on the anchor's bottom edge, so it opens directly beneath
		// the anchor.
		yPos = anchorRect.bottom;
		
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void setText(String message) {
		txt_contact_guide.setText(message);
	}
	
	public void setBackground(int resId) {
		txt_contact_guide.setBackgroundResource(resId);
	}
}
