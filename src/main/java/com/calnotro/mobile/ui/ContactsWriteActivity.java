/*
 * Writes a message to either a friend or a board, and turns a successful server reply into a chat
 * room. initIntent reads extras that choose board mode or friend mode. Every later step branches
 * on that choice. Friend mode needs a ChatTypeData for the hint and message type, and builds a
 * relation picker from string arrays. Sending posts SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ through
 * sNetwork, and the ACK comes back through onMessageReceive. The first chatter entry with real
 * room info is stored as a RoomModel, after which ChatsView and MainActivity are messaged to join
 * the room and move page.
 */
package com.calnotro.mobile.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ;
import com.calnotro.mobile.ui.data.ChatRelationData;
import com.calnotro.mobile.ui.data.ChatTypeData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.view.ChatsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ContactsWriteActivity extends BaseActivity {

	ImageView img_arrow;
	TextView txt_right;

	ViewGroup rl_relation_popup;
	ViewGroup ll_relation_popup;
	Button btn_header_right;
	EditText edt_message;
	ViewGroup rl_relation;


	/**
	 * mChatType, the relation fields and the friend fields are set only in friend mode and stay
	 * null in board mode.
	 */
	private ChatTypeData mChatType;
	private ChatRelationData mSelectedRelationData;
	private List<ChatRelationData> mRelationList;

	private String mFriendEmail;
	private String mFriendIpn;
	private String mFriendName;

	/**
	 * The board fields are filled only when the isBoard extra is true.
	 */
	private boolean mIsBoard;
	private String mBoardId;
	private String mBoardProfile;
	private boolean mIsReply;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(mIsRestart == false) {
			setContentView(R.layout.activity_contacts_write);

			// initIntent must come first because every later step reads mIsBoard. initCommonView
			// must precede initEditView, whose updateValidation call uses btn_header_right.
			initIntent();
			initCommonView();
			initEditView();
			initRelationView();
		}
	}


	private void initIntent() {
		// The launching intent must carry extras, since getExtras is dereferenced directly.
		Bundle extras = getIntent().getExtras();
		mIsBoard = extras.getBoolean("isBoard", false);

		if(mIsBoard == true) {
			mBoardId = extras.getString("boardId");
			mBoardProfile = extras.getString("boardProfile");
			mIsReply = extras.getBoolean("isReply", false);
		} else {
			mFriendName = extras.getString("name");
			mFriendIpn = extras.getString("ipn");
			mFriendEmail = extras.getString("email");
			mChatType = (ChatTypeData) extras.getSerializable("chatTypeData");
		}
	}

	private void initCommonView() {
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);

		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText((mIsBoard == true ? mBoardProfile : mFriendName));

		btn_header_right = (Button) findViewById(R.id.btn_header_right);
		btn_header_right.setText(getString(R.string.contact_send_write_button_send));
		btn_header_right.setOnClickListener(mClickListener);
	}

	private void initEditView() {
		String hintText;

		if(mIsBoard == true) {
			hintText = getString(R.string.contact_send_write_hint_board);
		} else {
			// In friend mode the chatTypeData extra is required, since its hint is read here.
			hintText = mChatType.hint;
		}

		edt_message = (EditText) findViewById(R.id.edt_message);
		edt_message.setMovementMethod(new ScrollingMovementMethod());
		edt_message.setHint(hintText);
		edt_message.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Text longer than 1000 characters is cut back to the first 1000, with the cursor
				// at the end and a toast. For example, pasting 1200 characters keeps characters
				// 0–999. The setText call fires this watcher again with length 1000, which passes
				// the check, so it does not loop.
				int max = 1000;

				if(s.length() > max) {
					ToastUtils.showToast(getString(R.string.contact_send_write_error2));

					String text = s.subSequence(0, max).toString();
					edt_message.setText(text);
					edt_message.setSelection(max, max);
				}

				updateValidation();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});

		// Runs once at start so the send button begins disabled while the box is empty.
		updateValidation();
	}

	private void initRelationView() {
		rl_relation = (ViewGroup) findViewById(R.id.rl_relation);

		if(mIsBoard == true) {
			// 게시판 모드에서는 릴레이션 항목을 표시하지 않는다.
			rl_relation.setVisibility(View.GONE);
		} else {
			rl_relation.setOnClickListener(mClickListener);
			rl_relation_popup = (ViewGroup) findViewById(R.id.rl_relation_popup);
			rl_relation_popup.setOnClickListener(mClickListener);
			ll_relation_popup = (ViewGroup) findViewById(R.id.ll_relation_popup);
			txt_right = (TextView) findViewById(R.id.txt_right);
			img_arrow = (ImageView) findViewById(R.id.img_arrow);

			mRelationList = new ArrayList<ChatRelationData>();

			Resources res = getResources();
			String[] keyArray = res.getStringArray(R.array.RelationTypeKey);
			String[] typeArray = res.getStringArray(R.array.RelationType);
			LayoutInflater inflater = LayoutInflater.from(getBaseContext());

			// Arrays are read by keyArray's index, so RelationType needs at least as many entries.
			// Entries with an empty type get no row; each row keeps its array position as order
			// and its position in mRelationList as tag.
			for(int i = 0; i < keyArray.length; i++) {
				String type = typeArray[i];

				if(TextUtils.isEmpty(type) == false) {

					ChatRelationData data = new ChatRelationData(keyArray[i], type, i);
					mRelationList.add(data);

					ViewGroup child = (ViewGroup) inflater.inflate(R.layout.cell_chat_relation_item, null);

					TextView txt_name = (TextView) child.findViewById(R.id.txt_name);
					ImageView img_check = (ImageView) child.findViewById(R.id.img_check);
					View v_div = child.findViewById(R.id.v_div);

					// The divider test uses the array index, so the divider is hidden only for the
					// row built from array entry 0.
					if(i == 0) {
						v_div.setVisibility(View.INVISIBLE);
					} else {
						v_div.setVisibility(View.VISIBLE);
					}

					txt_name.setText(data.text);
					img_check.setSelected(false);

					// The tag is the row's index in mRelationList, which mRelationClickListener
					// hands to updateRelation.
					child.setTag(mRelationList.size() - 1);
					child.setClickable(true);
					child.setOnClickListener(mRelationClickListener);

					ll_relation_popup.addView(child);
				}
			}

			// Selects the first built relation. At least one RelationType entry must be non-empty,
			// or get(0) has nothing to return.
			updateRelation(0);
		}
	}


	private void doSend() {
		String message = edt_message.getText().toString();

		// A whitespace-only message such as three spaces is cleared and rejected. Clearing it also
		// disables the send button through the text watcher.
		if(TextUtils.isEmpty(message.trim())) {

			edt_message.setText("");
			ToastUtils.showToast(getString(R.string.contact_send_write_error1));

		} else {
			requestAnonymousContactToRealName();
		}
	}
	/**
	 * The send button is enabled for any non-empty text, including whitespace only. doSend rejects
	 * such text on tap.
	 */
	private boolean updateValidation() {
		boolean isValidation = true;

		String message = edt_message.getText().toString();
		if(TextUtils.isEmpty(message) == true) {
			isValidation = false;
		}


		btn_header_right.setEnabled(isValidation);

		return isValidation;
	}
	private void showRelationPopup(boolean isShow) {

		if(isShow) {
			rl_relation_popup.setVisibility(View.VISIBLE);
			img_arrow.setSelected(true);
		} else {
			rl_relation_popup.setVisibility(View.GONE);
			img_arrow.setSelected(false);
		}
	}


	/**
	 * Popup children were added in the same order as mRelationList entries, so the list index
	 * matches the child index in ll_relation_popup.
	 */
	private void updateRelation(int index) {
		mSelectedRelationData = mRelationList.get(index);

		TextView txt_from = (TextView) findViewById(R.id.txt_from);
		txt_from.setText(getString(R.string.contact_send_write_relation1, mSelectedRelationData.text));


		// 선택된 항목 업데이트

		ViewGroup group = ll_relation_popup;
		for(int i = 0; i < group.getChildCount(); i++) {
			ViewGroup child = (ViewGroup) group.getChildAt(i);
			ImageView img_check = (ImageView) child.findViewById(R.id.img_check);
			TextView txt_name = (TextView) child.findViewById(R.id.txt_name);

			if(index == i) {
				img_check.setSelected(true);
				txt_name.setSelected(true);
			} else {
				img_check.setSelected(false);
				txt_name.setSelected(false);
			}
		}

		// Any selection also closes the popup.
		showRelationPopup(false);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch(v.getId()) {

			case R.id.btn_header_right: // 메세지 전송
				doSend();
				break;

			case R.id.rl_relation:
				// Tapping the relation row toggles the popup based on its current visibility.
				if(rl_relation_popup.getVisibility() == View.GONE) {
					showRelationPopup(true);
				} else {
					showRelationPopup(false);
				}
				break;

			case R.id.rl_relation_popup:
				showRelationPopup(false);
				break;

			case R.id.btn_header_left:
				onBackPressed();
				break;
			}
		}
	};

	private View.OnClickListener mRelationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int index = (Integer) v.getTag();
			// Once the user picks a relation, txt_right is hidden and nothing here shows it again.
			txt_right.setVisibility(View.GONE);

			updateRelation(index);
		}
	};



	/**
	 * Shows loading, which responseAnonymousContactToRealName hides when the ACK arrives, and
	 * returns whether sendWithTarget accepted the request. Board mode sends fixed message-type and
	 * relation values. Friend mode sends the chosen chat type key and relation code.
	 */
	private boolean requestAnonymousContactToRealName() {
		showLoading();

		SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ req = new SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ();

		String trackerRelation;

		if(mIsBoard == true) {
			req.target_bbs_id = mBoardId;
			req.invite_msg_type = "none";
			req.inviter_relation = "some";

			if(mIsReply == true) {
				// trackerRelation only labels analytics events: "reply" or "bbs" in board mode,
				// the relation code in friend mode.
				trackerRelation = "reply";
			} else {
				trackerRelation = "bbs";
			}

			req.invitee_call_name = mBoardProfile;
		} else {
			req.target_ipn = mFriendIpn;
			req.target_email = mFriendEmail;
			req.invite_msg_type = mChatType.key;
			req.inviter_relation = mSelectedRelationData.code;

			trackerRelation = req.inviter_relation;

			req.invitee_call_name = mFriendName;
		}


		req.invite_msg = edt_message.getText().toString();

		// The reply is delivered through onMessageReceive, which dispatches on the ACK type.
		boolean isSuccess = sNetwork.sendWithTarget(req, getClass(), SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK.class);

		// Analytics events are sent only when a tracker exists and the request was accepted.
		if(mTracker != null && isSuccess == true) {
			mTracker.send(MapBuilder.createEvent("chat", "send_anonymous", null, null).build());
			mTracker.send(MapBuilder.createEvent("chat", "send_relationship", trackerRelation, null).build());
			mTracker.send(MapBuilder.createEvent("chat", "send_message_type", req.invite_msg_type, null).build());
		}

		return isSuccess;
	}

	private void responseAnonymousContactToRealName(SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK res) {
		hideLoading();

		// On failure, or with no room_chatters, only the loading indicator is hidden.
		if(res.isSuccess() == true && res.room_chatters != null) {
			String roomInfo = null;

			// room 데이터 확인
			for(int i = 0; i < res.room_chatters.length(); i++) {
				try {
					roomInfo = res.room_chatters.getJSONObject(i).getString("room_info");

					if(roomInfo != null && roomInfo.equals("[]")) {
						roomInfo = null;
					}

					if(roomInfo != null) {
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if(roomInfo != null) {

				RoomData data = new RoomData();
				// Fills RoomData's fields from the chosen room_info JSON string.
				ReflectionUtils.jsonToObject(data, roomInfo);

				// Without a room_id nothing is stored and no navigation happens.
				if(TextUtils.isEmpty(data.room_id) == false) {
					data.updateTime = data.invite_time;

					RoomDAO roomDAO = sDb.getRoomDAO();

					RoomModel model = new RoomModel();
					model.roomId = data.room_id;
					model.chatterId = data.chatter_id;
					model.invitee = data.invitee_ipn_email;
					model.data = roomInfo;
					model.readIndex = data.last_read_msg_index;
					model.status = data.room_status;
					model.updateTime = data.updateTime;
					model.lastIndex = 0;
					model.readIndex = 0;


					// 이미 방이 있으면 업데이트, 없으면 신규 INSERT
					RoomModel oldModel = roomDAO.get(model.roomId);

					if(oldModel != null) {
						roomDAO.update(model);
					} else {
						roomDAO.insert(model);
					}

					// After finishAll(1), the room join is sent with send and the list refresh
					// with post, both to ChatsView.
					sStack.finishAll(1);
					sMessage.send(MessageType.CHAT_ROOM_JOIN, model.roomId, ChatsView.class);
					sMessage.post(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);

					// The page move is delayed by the animation-time integer resource.
					int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);

					mRootView.postDelayed(new Runnable() {
						@Override
						public void run() {
							sMessage.post(MessageType.MAIN_MOVE_PAGE, 1, MainActivity.class);
						}
					}, delay);
				}
			}
		}
	}


	/**
	 * 메세지가 왔을 때 수행할 작업
	 */
	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);

		// Only network responses of the ACK type are handled here. Everything else is left to the
		// base class.
		if(message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;

			if(res instanceof SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK) {
				responseAnonymousContactToRealName((SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK) res);
			}
		}
	}
}
