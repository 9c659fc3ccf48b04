/*
 * Lets the user report a chat room, or one chatter in it, by picking a reason from a fixed list
 * and adding optional text, then sends an SC_BLAME_CHAT_ROOM_REQ. The room, chatter and optional
 * target ids come from the launching intent. The chosen reason is held in mBlameCode, which also
 * gates the header send button. The ack arrives through onMessageReceive. On success a target
 * report reloads room info and goes back, a room report calls sStack.finishAll(1), and either way
 * a toast confirms.
 */
package com.calnotro.mobile.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SC_BLAME_CHAT_ROOM_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_BLAME_CHAT_ROOM_REQ;
import com.calnotro.mobile.ui.adapter.AdviceProfileSelectListAdapter;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;

import java.util.ArrayList;
import java.util.List;

public class ChatsReasonActivity extends BaseActivity {

	Button btn_header_right;
	ListView lst_select;
	EditText edt_message;

	private String mRoomId;
	private String mChatterId;
	private String mTargetId;

	private List<AdviceProfileItemData> mSelectList;
	private AdviceProfileSelectListAdapter mAdapter;
	private String mBlameCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!mIsRestart) {
			setContentView(R.layout.activity_chats_reason);
			// intent Extras
			Bundle extras = getIntent().getExtras();
			mRoomId = extras.getString("roomId");
			mChatterId = extras.getString("chatterId");
			mTargetId = extras.getString("targetId");
			
			// initCommonView runs before any reason is chosen, so its updateValidation call leaves
			// the send button disabled.
			initCommonView();
			initListView();
			initEditView();
		}
	}

	private void initCommonView() {
		// header
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.chat_report_title));
		btn_header_right = (Button) findViewById(R.id.btn_header_right);
		btn_header_right.setText(getString(R.string.chat_report_button));
		btn_header_right.setOnClickListener(mClickListener);
		updateValidation();
	}

	private void initListView() {
		mSelectList = new ArrayList<>();
		String[] typeArray = getResources().getStringArray(R.array.BlockReasonList);
		for (int i=0; i<typeArray.length; i++) {
			// Each reason gets its array index as a string code; e.g. a three-item array yields
			// codes "0", "1" and "2", which the adapter uses to mark the selected row.
			mSelectList.add(new AdviceProfileItemData(String.valueOf(i), typeArray[i]));
		}
		
		lst_select = (ListView) findViewById(R.id.lst_select);
		mAdapter = new AdviceProfileSelectListAdapter(getBaseContext(), mSelectList);
		lst_select.setAdapter(mAdapter);
		lst_select.setOnItemClickListener(mItemClickListener);
	}

	private void initEditView() {
		edt_message = (EditText) findViewById(R.id.edt_message);
		edt_message.setMovementMethod(new ScrollingMovementMethod());
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_left:
				doBack();
				break;
				
			case R.id.btn_header_right:
				doSend();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AdviceProfileItemData data = (AdviceProfileItemData) mAdapter.getItem(position);
			if (data != null) {
				// The item's text is stored as mBlameCode and later sent as blame_code, while its
				// index code only drives the row highlight. Setting mBlameCode enables the send
				// button.
				mBlameCode = data.text;
				mAdapter.setSelect(data.code);
				updateValidation();
			}
		}
	};

	private void doBack() {
		onBackPressed();
	}

	private void doSend() {
		// The extra text may be empty; only the reason is required.
		String extraMessage = edt_message.getText().toString();
		requestBlameChatRoom(mBlameCode, extraMessage);
	}

	private boolean updateValidation() {
		boolean isValidation = true;
		if (TextUtils.isEmpty(mBlameCode)) {
			isValidation = false;
		}
		btn_header_right.setEnabled(isValidation);
		return isValidation;
	}

	// net

	private boolean requestBlameChatRoom(String blameCode, String extraMessage) {
		showLoading();
		SC_BLAME_CHAT_ROOM_REQ req = new SC_BLAME_CHAT_ROOM_REQ();
		req.room_id = mRoomId;
		req.chatter_id = mChatterId;
		req.blame_code = blameCode;
		req.blame_text = extraMessage;
		// target_chatter_id is set only for a non-empty target, so a room report leaves it unset.
		if (!TextUtils.isEmpty(mTargetId)) {
			req.target_chatter_id = mTargetId;
		}
		return sNetwork.sendWithTarget(req, getClass(), SC_BLAME_CHAT_ROOM_ACK.class);
	}

	private void responseBlameChatRoom(SC_BLAME_CHAT_ROOM_ACK res) {
		hideLoading();
		if (res.isSuccess()) {
			// The reload message is addressed to ChatsRoomConfigActivity so that screen refreshes
			// its room info after one chatter is reported.
			if (!TextUtils.isEmpty(mTargetId)) {
				// blame target: reload chat room info
				sMessage.send(MessageType.CHAT_ROOM_INFO_RELOAD, null, ChatsRoomConfigActivity.class);
				doBack();
			} else {
				// no target: blame the chat room
				sStack.finishAll(1);
			}
			// The toast shows after the screen changes, for both kinds of report. A failed ack
			// only hides the loading indicator.
			ToastUtils.showToast(getString(R.string.chat_report_toast));
		}
	}

	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;
			if (res instanceof SC_BLAME_CHAT_ROOM_ACK) {
				responseBlameChatRoom((SC_BLAME_CHAT_ROOM_ACK) res);
			}
		}
	}
}
