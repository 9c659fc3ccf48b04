/*
 * Asks the user whether to accept a chat invitation described by a RoomData, and reports which of
 * three buttons was pressed through OnDialogListener. setRoomData must be called before the dialog
 * is first shown, because onCreate builds the message from the room's inviter and invite type at
 * once and reads mRoom without a null check. Each button carries its BUTTON_* constant as a view
 * tag. The shared click listener unboxes that tag, closes the dialog and hands the value to
 * dispatchOnClickEvent.
 */
package com.calnotro.mobile.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;

public class ChatAcceptDialog extends Dialog {

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables ( Public : 0 ~ )

	public final static int BUTTON_YES = 1;	
	public final static int BUTTON_NO = 2;	
	public final static int BUTTON_CLOSE = 3;
	
	// == Models ==
	private RoomData mRoom;

	/**
	 * Singleton that turns relation codes and invite types into display strings; it is fetched in
	 * onCreate before updateLayout, which depends on it.
	 */
	private ResourceTypeHelper mTypeHelper;

	// == Listeners ==
	private OnDialogListener mListener;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors ( Public : 0 ~ )

	public ChatAcceptDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		////////////////////////////////////////////////////
		// 배경 어두워지게
		////////////////////////////////////////////////////

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// FLAG_DIM_BEHIND with dimAmount 0.5 darkens the screen behind the dialog by half.
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);

		////////////////////////////////////////////////////
		// Dialog 창 설정
		////////////////////////////////////////////////////

		setContentView(R.layout.dialog_chat_accept);
		
		////////////////////////////////////////////////////
		// Initialize componetns
		////////////////////////////////////////////////////
		
		mTypeHelper = ResourceTypeHelper.getInstance();

		////////////////////////////////////////////////////
		// Updating layout
		////////////////////////////////////////////////////

		updateLayout();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Event Methods ( Callback, Handler )

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Only views tagged in updateLayout reach here; a view without an Integer tag would
			// make this unboxing cast throw.
			int type = (Integer) v.getTag();
			
			switch (type) {
			/* 그외 그냥 dialog없어지게 */
			default: {
				// Every tag takes the default branch: the dialog closes and the tag value is
				// forwarded, BUTTON_CLOSE included.
				dismiss();
				dispatchOnClickEvent(type);
				break;
			}
			}
		}

	};

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods

	public void setRoomData(RoomData room) {
		mRoom = room;
	}

	public void setOnDialogListener(OnDialogListener listener) {
		mListener = listener;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods

	private void updateLayout() {

		////////////////////////////////////////////////////
		// 상단 메세지 설정
		////////////////////////////////////////////////////

		TextView txt_message = (TextView) findViewById(R.id.txt_message);
		String relation = mTypeHelper.getRelationType(mRoom.inviter_relation);
		String name = mRoom.inviter_call_name;
		String message = "";

		// Calling equalsIgnoreCase on the literal keeps a null invite_msg_type out of this branch;
		// "bbs" in any letter case uses a board-specific resource that takes only the inviter's
		// name.
		if ( "bbs".equalsIgnoreCase(mRoom.invite_msg_type)) {
			message = getContext().getString( R.string.chat_accept_invite_board_text, name );
		}
		else {
			// Other types get a format string from the helper, filled with the relation text first
			// and the name second, so the format's placeholders must accept two strings in that
			// order.
			String format = mTypeHelper.getChatTypePopup(mRoom.invite_msg_type);
			message = String.format(format, relation, name);
		}

		txt_message.setText(message);

		////////////////////////////////////////////////////
		// 버튼 설정
		////////////////////////////////////////////////////

		Button btn_yes = (Button) findViewById(R.id.btn_yes);
		btn_yes.setTag( BUTTON_YES );
		btn_yes.setOnClickListener(mClickListener);

		Button btn_no = (Button) findViewById(R.id.btn_no);
		btn_no.setTag( BUTTON_NO );
		btn_no.setOnClickListener(mClickListener);

		Button btn_close = (Button) findViewById(R.id.btn_close);
		btn_close.setTag( BUTTON_CLOSE );
		btn_close.setOnClickListener(mClickListener);
	}

	private void dispatchOnClickEvent(int which) {
		if (mListener != null) {
			mListener.onClick(which);
		}
	}
}
