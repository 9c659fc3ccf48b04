/*
 * Lets the user pick friends from the local friend list, then either hands them back to the caller
 * or acts on them, depending on the "which" extra. The adapter holds the selection. Every
 * selection change calls updateView, which redraws the counter, the select-all label, the row of
 * chosen-name chips and the Done button state. Done turns the selection into FriendSelectedData
 * and then finishes with RESULT_OK, sends an anonymous group-room request (uploading the group
 * photo first when one was given), or sends an SMS invite request. Server replies come back
 * through onMessageReceive and are routed by acknowledgement type.
 */
package com.calnotro.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.FriendSelectedData;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.PictureClient;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_INVITE_UNREAD_FRIENDS_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_INVITE_UNREAD_FRIENDS_REQ;
import com.calnotro.mobile.ui.adapter.CommonSelectListAdapter;
import com.calnotro.mobile.ui.custom.AutoLinearLayout;
import com.calnotro.mobile.ui.custom.ScrollViewWithMaxHeight;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.view.ChatsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonFriendSelectActivity extends BaseActivity {
	/**
	 * Values of the "which" extra. Any value other than CREATE_GROUP_ROOM or SEND_SMS, NONE
	 * included, makes Done return the selection to the caller instead of sending a request.
	 */
	public static final int NONE				= 0;
	public static final int CREATE_GROUP_ROOM	= 1;
	public static final int SEND_SMS			= 2;
	
	Button btn_header_right;
	View rl_bottom;
	ListView lst_friends;
	ScrollViewWithMaxHeight sr_select;
	AutoLinearLayout ll_select;
	TextView txt_count;
	TextView txt_select;
	
	EditText edt_search;
	View rl_search_hint;
	View v_search_overlay;
	
	private CommonSelectListAdapter mAdapter;
	
	private int 			mWhich;
	/**
	 * Least number of friends Done accepts; 0 or below turns the check off.
	 */
	private int				mMinimum;
	private String 			mGroupName;
	private String 			mGroupPhoto;
	/**
	 * Kept as a field because the photo-upload callback needs the same invite list after the
	 * upload completes.
	 */
	private JSONArray 		mInviteList;
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			
			case R.id.btn_header_left:
				onBack();
				break;
				
			case R.id.btn_header_right:
				onSelect();
				break;
				
			case R.id.rl_bottom:
				onSelectAll();
				break;
				
			case R.id.v_search_overlay:
				// Tapping the overlay over the list only hides the keyboard; onKeyboardChange then
				// clears the search.
				sKeyboard.hideKeyboard(edt_search);
				break;
				
			default:
				break;
			}
			
		}
	};
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A null item is ignored; otherwise the adapter's selection is changed for this friend
			// and all selection-dependent views are redrawn.
			FriendData friend = mAdapter.getItem(position);
			if (friend != null) {
				mAdapter.setSelect(friend, true);
				updateView();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layout and listeners are set up only when mIsRestart is false.
		if (!mIsRestart) {
			setContentView(R.layout.activity_common_friend_select);
			
			// INITIALISE INTENT
			initIntent();
			
			// INITIALISE VIEW
			initCommonView();
			// Order matters: initListView ends with updateView, which needs the header button and
			// counters from initCommonView and ll_select from initSelectView. initSearchView needs
			// the adapter that initListView creates.
			initSelectView();
			initListView();
			initSearchView();
		}
	}
	
	private void initIntent() {
		// Missing extras leave mWhich at 0 (NONE) and mMinimum at 0, so Done just returns the
		// selection with no minimum; group name and photo stay null.
		Bundle bundle = getIntent().getExtras();
		if ( bundle != null ) {
			mWhich		= bundle.getInt("which");
			mMinimum	= bundle.getInt("minimum");
			mGroupName	= bundle.getString("groupName");
			mGroupPhoto	= bundle.getString("groupPhoto");
		}
	}
	
	private void initCommonView() {
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.chat_select_friend_title));
		
		btn_header_right = (Button) findViewById(R.id.btn_header_right);
		btn_header_right.setText(getString(R.string.chat_select_friend_button_done));
		btn_header_right.setOnClickListener(mClickListener);
		
		rl_bottom = findViewById(R.id.rl_bottom);
		rl_bottom.setOnClickListener(mClickListener);
		
		txt_count	= (TextView) findViewById(R.id.txt_count);
		txt_select	= (TextView) findViewById(R.id.txt_select);
	}
	
	private void initListView() {
		FriendDAO dao = sDb.getFriendDAO();
		lst_friends = (ListView) findViewById(R.id.lst_friends);
		// A null argument loads the unfiltered friend list; the adapter keeps this cursor until
		// onDestroy swaps it out.
		mAdapter = new CommonSelectListAdapter(getBaseContext(), dao.getListCursor(null));
		lst_friends.setAdapter(mAdapter);
		lst_friends.setOnItemClickListener(mItemClickListener);
		updateView();
	}
	
	private void initSearchView() {
		edt_search		= (EditText) findViewById(R.id.edt_search);
		rl_search_hint	= findViewById(R.id.rl_search_hint);
		v_search_overlay= findViewById(R.id.v_search_overlay);
		v_search_overlay.setVisibility(View.GONE);
		v_search_overlay.setOnClickListener(mClickListener);
		edt_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke re-filters the list through the FilterQueryProvider set below.
				mAdapter.getFilter().filter(s);
				
				// The overlay covers the list only while the focused box is empty, so typed
				// results stay tappable while an empty search can be dismissed by tapping outside.
				if (edt_search.hasFocus() && TextUtils.isEmpty(s.toString())) {
					v_search_overlay.setVisibility(View.VISIBLE);
				} else {
					v_search_overlay.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		edt_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					rl_search_hint.setVisibility(View.GONE);
					v_search_overlay.setVisibility(View.VISIBLE);
				} else {
					
					// On losing focus the hint comes back only if no text is left, so it never
					// overlaps a query.
					if (TextUtils.isEmpty(edt_search.getText().toString())) {
						rl_search_hint.setVisibility(View.VISIBLE);
					} else {
						rl_search_hint.setVisibility(View.GONE);
					}
					v_search_overlay.setVisibility(View.GONE);
				}
			}
		});
		
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			
			@Override
			public Cursor runQuery(CharSequence c) {
				// The query text is passed on as a plain string; the cursor returned here replaces
				// the adapter's current one.
				return mAdapter.getFilterCursor(c.toString());
			}
		});
	}
	
	private void initSelectView() {
		sr_select = (ScrollViewWithMaxHeight) findViewById(R.id.sr_select);
		
		// Limits the chip area to 86 dp, so a long selection stays inside the scroll view rather
		// than growing it further.
		int maxHeight = (int) DeviceUtils.convertDpToPixel(86, getBaseContext());
		sr_select.setMaxHeight(maxHeight);
		
		ll_select = (AutoLinearLayout) findViewById(R.id.ll_select);
	}
	
	private void updateSelectView() {
		int topPadding = 0;
		List<FriendData> selectedList = mAdapter.getSelectedList();
		
		if (selectedList.size() > 0) {
			// Top padding is added only when at least one chip is shown, so an empty row takes no
			// extra space.
			topPadding = (int) DeviceUtils.convertDpToPixel(8, getBaseContext());
		} 
		
		ll_select.setPadding(0, topPadding, 0, 0);
		
		// Each selected item takes a quarter of the usable width, capped at maxSize
		final int maxSize = (int) DeviceUtils.convertDpToPixel(120, getBaseContext());
		final int margin = (int) DeviceUtils.convertDpToPixel(6, getBaseContext());
		
		int height	= (int) DeviceUtils.convertDpToPixel(39, getBaseContext());
		// Worked example: on a 1080 px wide display with margin converted to 18 px, (1080 - 36) /
		// 4 = 261 px per chip, which stands unless maxSize converts to less.
		int width	= DeviceUtils.getDisplayWidth(getBaseContext()) - margin * 2;
		width		= width / 4;
		
		if (width > maxSize) {
			width = maxSize;	
		}
		
		// The chip row is rebuilt from scratch on every call, so it always mirrors the adapter's
		// current selection list in order.
		ll_select.removeAllViews();
		for (FriendData friend : selectedList) {
			final ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.view_common_select_item, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,height);
			child.setLayoutParams(lp);
			TextView txt_name		= (TextView) 	child.findViewById(R.id.txt_name);
			ImageButton btn_delete	= (ImageButton) child.findViewById(R.id.btn_delete);
			
			txt_name.setText(friend.call_name);
			// The friend is stored in the button's tag so the click handler can tell which chip
			// was pressed.
			btn_delete.setTag(friend);
			btn_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FriendData friend = (FriendData) v.getTag();
					if (friend != null) {
						mAdapter.setSelect(friend,true);
						updateView();
					}
				}
			});
			ll_select.addView(child);
		}
		ll_select.requestLayout();
	}
	
	private void onBack() {
		// 0 equals Activity.RESULT_CANCELED, so the caller receives no selection.
		setResult(0);
		finish();
	}
	
	private void onSelect() {
		List<FriendData> friendList = mAdapter.getSelectedList();
		
		// With mMinimum 3 and two friends chosen, the toast names 3 and the screen stays open.
		// With mMinimum 0 any count passes, though Done is disabled at zero anyway.
		if (mMinimum > 0 && friendList.size() < mMinimum) {
			ToastUtils.showToast(getString(R.string.chat_select_friend_error1,mMinimum));
		} else {
			ArrayList<FriendSelectedData> selectedList = new ArrayList<FriendSelectedData>();
			for (int i = 0; i < friendList.size(); i++) {
				FriendData friend = friendList.get(i);
				// Null entries from the adapter are skipped, so the result list can be shorter
				// than the selection count.
				if (friend != null) {
					FriendSelectedData data = new FriendSelectedData();
					data.name	= friend.call_name;
					data.email	= friend.getEmail();
					// The friend's ipn value travels in the phone field.
					data.phone	= friend.getIpn();
					selectedList.add(data);
				}
			}
			
			if (mWhich == CREATE_GROUP_ROOM) {
				onFriendSelected(selectedList);
			} else if (mWhich == SEND_SMS){
				onSendSMSToSelectedFriend(selectedList);
			} else {
				Intent intent = new Intent();
				intent.putExtra("which", mWhich);
				intent.putExtra("selectedList",selectedList);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}
	
	private boolean updateValidation() {
		boolean res = true;
		int count = mAdapter.getSelectedCount();
		// Done is enabled only when at least one friend is chosen.
		if (count == 0) {
			res = false;
		}
		btn_header_right.setEnabled(res);
		
		return res;
	}
	
	private void onSelectAll() {
		int count = mAdapter.getSelectedCount();
		
		// The bottom bar acts as one toggle: any selection clears everything, and an empty
		// selection selects all. updateView keeps its label in step.
		if (count > 0) {
			mAdapter.setUnselectAll();
		} else {
			mAdapter.setSelectAll();
		}
		
		updateView();
	}
	
	private void updateView() {
		int count = mAdapter.getSelectedCount();
		txt_count.setText(String.valueOf(count));
		
		if (count == 0) {
			txt_select.setText(getString(R.string.chat_select_friend_button_select_all));
		} else {
			txt_select.setText(getString(R.string.chat_select_friend_button_deselect_all));
		}
		
		// The chip row and the Done button both read the same current selection.
		updateSelectView();
		updateValidation();
	}
	
	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			// Swapping in a null cursor detaches the friend cursor from the adapter before the
			// activity is torn down.
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onKeyboardChange(boolean isVisible) {
		if (!isVisible) {
			// Clearing the text re-runs the filter with an empty query. clearFocus makes the focus
			// listener restore the hint, and the bottom bar returns only once the keyboard is
			// hidden.
			edt_search.setText("");
			edt_search.clearFocus();
			rl_bottom.setVisibility(View.VISIBLE);
		} else {
			rl_bottom.setVisibility(View.GONE);
		}
	}
	
	private void onFriendSelected(List<FriendSelectedData> selectedList) {
		// A null or empty list does nothing, and no loading indicator is shown.
		if (selectedList != null && selectedList.size() != 0) {
			showLoading();
			
			mInviteList = new JSONArray();
			for (FriendSelectedData friend : selectedList) {
				JSONObject json = new JSONObject();
				try {
					json.put("call_name",	friend.name);
					json.put("ipn",			friend.phone);
					json.put("email",		friend.email);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				mInviteList.put(json);
			}
			
			// Without a photo the room is requested at once with an empty icon. Otherwise the
			// request waits for the upload callback and uses the uploaded thumbnail.
			if (TextUtils.isEmpty(mGroupPhoto)) {
				requestCreateAnonyGroupChatRoom(mInviteList, "");
			} else {
				uploadPicture(mGroupPhoto);
			}
		}
	}
	
	private void uploadPicture(String picture) {
		PictureModel model = new PictureModel();
		model.picture	= picture;
		model.percent	= 0;
		
		sNetwork.uploadOnePicture(5, model, new PictureClient.OnPictureClientListener() {
			
			@Override
			public void onProgress(PictureModel model) {
				Debug.d(TAG, "onProgress = " + model.percent);
			}
			
			@Override
			public void onError(PictureModel model, String error) {
				Debug.d(TAG, "onError = " + error);
				// On upload failure the loading indicator is hidden and no room request is sent.
				hideLoading();
			}
			
			@Override
			public void onCompleted(PictureModel model) {
				// Uses the mInviteList built in onFriendSelected.
				requestCreateAnonyGroupChatRoom(mInviteList, model.thumnail);
			}
		});
	}
	
	private void onSendSMSToSelectedFriend(List<FriendSelectedData> selectedList) {
		if (selectedList != null && selectedList.size() != 0) {
			showLoading();
			
			mInviteList = new JSONArray();
			for (FriendSelectedData friend : selectedList) {
				JSONObject json = new JSONObject();
				try {
					json.put("call_name",	friend.name);
					json.put("ipn",			friend.phone);
					json.put("email",		friend.email);
					// Unlike the group-room list, each SMS target also carries an empty sns entry.
					json.put("sns",			"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				mInviteList.put(json);
			}
			
			// INVITE FRIEND
			requestInviteUnreadFriends(mInviteList);
		}
	}
	
	private boolean requestCreateAnonyGroupChatRoom(JSONArray inviteList,String groupImage) {
		SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ req = new SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ();
		req.group_icon_image	= groupImage;
		req.group_name			= mGroupName;
		req.invite_list			= inviteList;
		
		// The reply is routed back to this activity class as an
		// SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK. Analytics records the event only when the send call
		// reported success.
		boolean isSuccess = sNetwork.sendWithTarget(req, this.getClass(), SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK.class);
		
		// EVENT TRACKING
		if (mTracker != null && isSuccess) {
			mTracker.send(MapBuilder.createEvent("chat", "create_groupchat", null, null).build());
		}
		
		return isSuccess;
	}
	
	private void responseCreateAnonyGroupChatRoom(SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK res) {
		hideLoading();
		
		// A failed reply only clears the loading indicator; nothing is stored.
		if (res.isSuccess()) {
			RoomData data = new RoomData();
			// room_info is copied into RoomData by reflection. A missing or empty room_id stops
			// processing here.
			ReflectionUtils.jsonToObject(data, res.room_info.toString());
			
			if (!TextUtils.isEmpty(data.room_id)) {
				data.updateTime = data.members_change_time;
				
				// SET ROOM ENTER FLAG AND TIME
				try {
					// The flags are written into room_info itself, so the JSON stored in
					// model.data below marks the room as entered at members_change_time.
					res.room_info.put("enter_flag", 1);
					res.room_info.put("enter_time", data.updateTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// INSERT OR UPDATE ROOM TABLE DATABASE
				RoomDAO roomDAO = sDb.getRoomDAO();
				
				RoomModel model = new RoomModel();
				model.roomId	= res.room_id;
				model.chatterId	= res.chatter_id;
				model.invitee	= data.invitee_ipn_email;
				model.data		= res.room_info.toString();
				model.readIndex	= data.last_read_msg_index;
				model.status	= data.room_status;
				model.updateTime= data.updateTime;
				model.lastIndex	= 0;
				model.readIndex	= 0;
				
				// Insert-or-update keyed on room id, so a repeated reply for the same room does
				// not add a second row.
				RoomModel oldModel = roomDAO.get(model.roomId);
				if (oldModel != null) {
					roomDAO.update(model);
				} else {
					roomDAO.insert(model);
				}
				
				// The join and refresh messages to ChatsView go out only after the room row has
				// been saved.
				sStack.finishAll(1);
				sMessage.send(MessageType.CHAT_ROOM_JOIN, model.roomId, ChatsView.class);
				sMessage.post(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
			}
		}
	}
	
	private void requestInviteUnreadFriends(JSONArray targets) {
		SC_INVITE_UNREAD_FRIENDS_REQ req = new SC_INVITE_UNREAD_FRIENDS_REQ();
		req.targets = targets;
		
		sNetwork.sendWithTarget(req, CommonFriendSelectActivity.this.getClass(), SC_INVITE_UNREAD_FRIENDS_ACK.class);
	}
	
	private void responseInviteUnreadFriends(SC_INVITE_UNREAD_FRIENDS_ACK res) {
		// The reply's content is not examined; the loading indicator is cleared and the same toast
		// shows for any acknowledgement.
		hideLoading();
		ToastUtils.showToast(getString(R.string.chat_discover_toast1));
	}
	
	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		
		// Replies that arrive after the activity has started finishing are dropped. Other message
		// types are left to the base-class call above.
		if (!isFinishing() && message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;
			if (res instanceof SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK) {
				responseCreateAnonyGroupChatRoom((SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK) res);
			} else if (res instanceof SC_INVITE_UNREAD_FRIENDS_ACK) {
				responseInviteUnreadFriends((SC_INVITE_UNREAD_FRIENDS_ACK) res);
			}
		}
	}
}
