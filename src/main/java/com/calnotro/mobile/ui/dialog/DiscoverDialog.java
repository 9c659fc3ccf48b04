/*
 * Shows a dimmed, full-screen dialog listing discovered contacts read from the local discover
 * table, and lets the user invite one contact or all of them. Both the per-row invite callback and
 * the invite-all button open CommonInviteDialog. Its choice either sends an invite request over
 * the network, opens an SMS composer, or opens a share chooser. Any choice other than cancel then
 * writes disable times to the table and refreshes the list and the button. The dialog listens to
 * MessageManager only while attached to a window, so the server acknowledgement becomes a toast
 * only while it is showing.
 */
package com.calnotro.mobile.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.OnMessageListener;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.DiscoverDAO;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SC_INVITE_UNREAD_FRIENDS_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_INVITE_UNREAD_FRIENDS_REQ;
import com.calnotro.mobile.ui.adapter.DiscoverListAdapter;
import com.calnotro.mobile.ui.custom.ScrollListView;
import com.calnotro.mobile.ui.data.DiscoverData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverDialog extends Dialog implements OnMessageListener {
	View btn_invite_all;
	ScrollListView lst_friends;
	private UserManager mUser;
	private MessageManager mMessage;
	private NetworkManager mNetwork;
	private DatabaseManager mDb;
	private DiscoverListAdapter mAdapter;
	
	public DiscoverDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes (lpWindow);
		setContentView(R.layout.dialog_discover);
		// The managers are fetched here, before the list is built and before onAttachedToWindow,
		// which relies on mMessage already being set.
		mDb = DatabaseManager.getInstance();
		mNetwork = NetworkManager.getInstance();
		mMessage = MessageManager.getInstance();
		mUser = UserManager.getInstance();
		initComponents();
		initListView();
	}
	
	@Override
	public void onAttachedToWindow() {
		// Registered under this class, the same key passed to sendWithTarget, so the invite
		// acknowledgement is routed back here; it is removed again on detach.
		mMessage.addListener(getClass(), this);
		super.onAttachedToWindow();
	}
	
	@Override
	public void onDetachedFromWindow() {
		mMessage.removeListener(getClass());
		super.onDetachedFromWindow();
	}
	
	private void initComponents() {
		btn_invite_all = findViewById(R.id.btn_invite_all);
		btn_invite_all.setOnClickListener(mClickListener);
		findViewById(R.id.btn_close).setOnClickListener(mClickListener);
	}
	
	private void initListView() {
		DiscoverDAO dao = mDb.getDiscoverDAO();
		
		lst_friends = (ScrollListView)findViewById(R.id.lst_friends);
		// The adapter reads rows straight from the DAO cursor; refresh() asks it to reload after
		// disable times change.
		mAdapter = new DiscoverListAdapter(getContext(), dao.getListCursor());
		lst_friends.setAdapter(mAdapter);
		mAdapter.setListener(mDiscoverListListener);
	}
	
	/**
	 * Marks invited contacts. With isAll, every row's disable time is updated and data is ignored,
	 * since it is null then; otherwise only the row matching data.sindex is updated, using
	 * data.lastTime. The refresh re-reads the list and re-evaluates the invite-all button.
	 */
	private void updateInviteButtons(boolean isAll, DiscoverData data) {
		DiscoverDAO discoverDAO = mDb.getDiscoverDAO();
		
		if(isAll) {
			discoverDAO.updateAllDisableTime();
		}
		else {
			discoverDAO.updateDisableTime(data.sindex, data.lastTime);
		}
		
		refresh();
	}
	
	private void updateInviteAllButton() {
		DiscoverDAO discoverDAO = mDb.getDiscoverDAO();
		
		int count = discoverDAO.getActiveCount();
		// The invite-all button stays enabled only while at least one row counts as active; a
		// count of 0 after inviting everyone disables it.
		btn_invite_all.setEnabled(count > 0);
	}
	
	private void doClose() {
		dismiss();
	}
	
	/**
	 * data is null when isAll is true, so every branch that reads data checks isAll first.
	 */
	private void showInviteDialog(final boolean isAll, final DiscoverData data) {
		CommonInviteDialog dialog = new CommonInviteDialog(getContext());
		dialog.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onClick(int which) {
				// 1: invite through the server, 2: SMS, 3: share chooser, 4: cancel
				switch(which)
				{
				case 1: 
					if (isAll) doInviteAll(which);
					else doInvite(data, which);
					break;
				case 2:
				{
					String countryCode = UserManager.getInstance().getCountryCode();
					String msg = getContext().getString(R.string.chat_discover_share_text);
					if(isAll) {
						// Builds one recipient list with each number followed by ';', so two
						// contacts give "sms:<n1>;<n2>;". Rows without a number are skipped, so
						// with none the composer opens with no recipient.
						StringBuilder uri = new StringBuilder("sms:");
						List<DiscoverData> friendList = mDb.getDiscoverDAO().getList();
						for (DiscoverData data1 : friendList) {
							if(!TextUtils.isEmpty(data1.ipn)) {
								// Numbers are normalised with the user's country code before they
								// enter the URI.
								String phoneNumber = StringUtils.getPhoneNumberString(data1.ipn, countryCode);
								uri.append(phoneNumber).append(";");
							}
						}
						
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
						smsIntent.putExtra("sms_body", msg);
						getContext().startActivity(smsIntent);
					}
					else {
						StringBuilder uri = new StringBuilder("sms:");
						if(!TextUtils.isEmpty(data.ipn)) {
							String phoneNumber = StringUtils.getPhoneNumberString(data.ipn, countryCode);
							uri.append(phoneNumber).append(";");
						}
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
						smsIntent.putExtra("sms_body", msg);
						getContext().startActivity(smsIntent);
					}
					break;
				}
				case 3:
				{
					// The share path sends only the text and names no contacts; the chooser lets
					// the user pick the app.
					String title = getContext().getString(R.string.chat_discover_button_invite);
					String message = getContext().getString(R.string.chat_discover_share_text);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					getContext().startActivity(Intent.createChooser(intent, title));
					break;
				}
				}
				// Every choice except 4 (cancel) marks the contacts as invited at once, before the
				// SMS or share screen has any outcome.
				if(which != 4) {
					updateInviteButtons(isAll, data);
				}
			}
		});
		dialog.show();
	}
	
	private void doInviteAll(int type) {
		// Builds one JSON target per stored contact and sends them all in a single request; an
		// empty table still sends a request with an empty array.
		JSONArray targets = new JSONArray();
		List<DiscoverData> friendList = mDb.getDiscoverDAO().getList();
		for (DiscoverData data : friendList) {
			targets.put(makeInviteJson(data, type));
		}
		requestInviteUnreadFriends(targets);
	}
	
	private void doInvite(DiscoverData data, int type) {
		JSONArray targets = new JSONArray();
		targets.put(makeInviteJson(data, type));
		requestInviteUnreadFriends(targets);
	}
	
	/**
	 * Chooses the contact fields by type: 1 adds only email, 2 only ipn, and any other value adds
	 * both. call_name and an empty sns are always present. Here it is reached only with type 1. If
	 * a put fails, the trace is printed and the partly filled object is still returned.
	 */
	private JSONObject makeInviteJson(DiscoverData data, int type) {
		JSONObject json = new JSONObject();
		try {
			json.put("call_name", data.call_name);
			if(type == 1) {
				json.put("email", data.email);
			}
			else if(type == 2) {
				json.put("ipn", data.ipn);
			}
			else {
				json.put("email", data.email);
				json.put("ipn", data.ipn);
			}
			json.put("sns", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public void refresh() {
		// Before onCreate the adapter is null, so refresh does nothing.
		if (mAdapter != null) {
			mAdapter.refresh();
			updateInviteAllButton();
		}
	}
	
	public void invalidate() {
		// Rows are redrawn only when the list has rows and is not scrolling.
		if (mAdapter.getCount() > 0) {
			if (!lst_friends.isScrolling()) {
				lst_friends.invalidateViews();
			}
		}
	}
	
	private void requestInviteUnreadFriends(JSONArray targets) {
		SC_INVITE_UNREAD_FRIENDS_REQ req = new SC_INVITE_UNREAD_FRIENDS_REQ();
		req.targets = targets;
		// The acknowledgement class and this class tell NetworkManager where to deliver the
		// response; it arrives in onMessageReceive.
		mNetwork.sendWithTarget(req, getClass(), SC_INVITE_UNREAD_FRIENDS_ACK.class);
	}
	
	private void responseInviteUnreadFriends(SC_INVITE_UNREAD_FRIENDS_ACK res) {
		ToastUtils.showToast(getContext().getString(R.string.chat_discover_toast1));
	}
	
	@Override
	public void onMessageReceive(MessageData message) {
		// Only network responses are handled, and of those only the invite acknowledgement;
		// anything else is ignored.
		if(message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse)message.data;
			if(res instanceof SC_INVITE_UNREAD_FRIENDS_ACK) responseInviteUnreadFriends((SC_INVITE_UNREAD_FRIENDS_ACK)res);
		}
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_close:
				doClose();
				break;
			case R.id.btn_invite_all:
				showInviteDialog(true, null);
				break;
			}
		}
	};
	
	private DiscoverListAdapter.OnDiscoverListListener mDiscoverListListener = new DiscoverListAdapter.OnDiscoverListListener() {
		@Override
		public void onInvite(DiscoverData data) {
			showInviteDialog(false, data);
		}
		@Override
		public void onChangeData() {
			// Data changes are only logged; the list is not refreshed here.
			Debug.d("DiscoverDialog", "onChangeData");
		}
	};
}
