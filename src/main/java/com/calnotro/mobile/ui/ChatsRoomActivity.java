/*
 * Shows one chat room from local storage and keeps it in step with the server. onCreate builds the
 * views from the stored room row; first window focus then prunes old rows, binds the list cursor,
 * starts a one-second status timer and requests missing history. Text and pictures leave through
 * requestSayChatRoom; pictures first wait for a heartbeat reply, then upload, then are announced.
 * Video and music go through uploadFile and a peer-to-peer upload request instead. Every server
 * reply reaches onMessageReceive, which routes it by response class to the matching handler.
 */
package com.calnotro.mobile.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.ImageExtraData;
import com.calnotro.mobile.common.utils.BitmapUtils;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.FileUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.dao.ChatDAO;
import com.calnotro.mobile.db.dao.PictureDAO;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.ChatModel;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.PictureClient;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.P2P_START_UPLOAD_FILE_ACK;
import com.calnotro.mobile.nets.tcp.message.P2P_START_UPLOAD_FILE_REQ;
import com.calnotro.mobile.nets.tcp.message.P2P_TRY_DOWNLOAD_FILE_ACK;
import com.calnotro.mobile.nets.tcp.message.P2P_TRY_DOWNLOAD_FILE_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_CHECK_READ_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_LOAD_CHAT_HISTORY_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_LOAD_CHAT_HISTORY_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_NEW_CHAT_MSG_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_SAY_CHAT_ROOM_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_SAY_CHAT_ROOM_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_STAY_CHAT_ROOM_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_STAY_CHAT_ROOM_REQ;
import com.calnotro.mobile.nets.tcp.message.SS_HEART_BEAT_ACK;
import com.calnotro.mobile.nets.tcp.message.SS_HEART_BEAT_REQ;
import com.calnotro.mobile.nets.webrtc.FilePeer;
import com.calnotro.mobile.nets.webrtc.data.FileInfoData;
import com.calnotro.mobile.ui.adapter.ChatListAdapter;
import com.calnotro.mobile.ui.custom.BackPressEditText;
import com.calnotro.mobile.ui.custom.CircleImageView;
import com.calnotro.mobile.ui.custom.ScrollListView;
import com.calnotro.mobile.ui.data.ChatData;
import com.calnotro.mobile.ui.data.FileData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.GalleryPopup;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.calnotro.mobile.ui.view.AdviceView;
import com.calnotro.mobile.ui.view.ChatsView;
import com.calnotro.mobile.ui.view.ColorPickerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsRoomActivity extends BaseActivity {

	TextView txt_title;

	CircleImageView img_input_color;

	View rl_input_color;

	View rl_input_edit;

	View rl_input_menu;

	BackPressEditText edt_input_message;

	View file_guide;

	ImageButton btn_menu;

	ImageButton btn_input_menu;

	ImageButton btn_input_gallery;

	ImageView img_input_lock;

	ImageButton btn_input_camera;

	ImageButton btn_input_send;

	ImageButton btn_input_video;
	
	ImageButton btn_input_music;

	ScrollListView lst_message;

	private ChatListAdapter mAdapter;

	/**
	 * True only when room_type is 2; it selects upload type 2 instead of 1 for pictures, in both
	 * the first upload and a retry.
	 */
	private boolean mIsGroup;

	/**
	 * Guards onWindowFocusChanged so initAsync and the join-complete message run once per
	 * instance, not on every regain of focus.
	 */
	private boolean mIsFirstFocus;

	/**
	 * Set when entry sends the first history request; the next history reply clears it and jumps
	 * to the bottom instead of scrolling smoothly.
	 */
	private boolean mIsFirstLoad;

	/**
	 * Records that the list sat at the bottom when the user touched the input or opened the menu,
	 * so onKeyboardChange can scroll back down once the keyboard appears.
	 */
	private boolean mIsBottom;

	/**
	 * Comes from the isPush intent extra and forces a history request on entry even when the
	 * room's lastIndex shows nothing new.
	 */
	private boolean mIsPush;

	/**
	 * Flipped only by doInputMenu; every other path that wants the menu closed calls doInputMenu
	 * while this is true.
	 */
	private boolean mIsInputMenu;

	/**
	 * Set by uploadthumbnailAndFile and cleared when P2P_START_UPLOAD_FILE_ACK arrives, whatever
	 * its result; while set, uploadFile returns at once.
	 */
	private boolean mIsUploadBusy;

	/**
	 * Set by onFileDownloadClick just before the request and cleared by the
	 * P2P_TRY_DOWNLOAD_FILE_ACK handler, so only one download request is in flight.
	 */
	private boolean mIsDownloadBusy;

	private GalleryPopup mGalleryPopup;

	private ColorPickerView mColorPicker;

	/**
	 * Absolute path of the temp file handed to the camera; onTakePhoto falls back to it when the
	 * result carries no usable URI, and it is null when the temp file could not be made.
	 */
	private String mCameraPhotoPath;

	private RoomData mRoom;

	private Handler mHandler;

	private Timer mTimer;

	/**
	 * Counts timer ticks; updateTitle switches a pending 1:1 room to the countdown title only from
	 * the fifth tick on.
	 */
	private int mTimerCount;
	
	/**
	 * Static, so the answer to the continue dialog outlives this activity; a confirmed continue
	 * lets the next upload past the threshold skip the dialog, and the reset near the end of
	 * uploadFile clears it again.
	 */
	private static boolean sIsDeployContinue;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When mIsRestart is set, nothing here builds the layout or reads the extras.
		if (!mIsRestart) {
			setContentView(R.layout.activity_chats_room);

			// FLAG_SECURE keeps the room's content out of screenshots and non-secure displays.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

			Bundle extras = getIntent().getExtras();
			String roomId = extras.getString("roomId");
			mIsPush = extras.getBoolean("isPush", false);

			// 대화방 정보
			mRoom = getRoomData(roomId);

			// A missing room row leaves through doBack before any view is initialised.
			if (mRoom == null) {
				doBack();
			} else {
				if (mRoom.room_type == 2) {
					mIsGroup = true;
				}

				// initInputView must run before updateView and initCommonView before updateTitle,
				// because those two read edt_input_message, img_input_lock and txt_title.
				initCommonView();
				initInputView();
				initListView();
				initMenuView();

				updateView();
				updateTitle();
			}
		}
	}

	/**
	 * Runs once, from the first window focus, after the layout exists. It does the database and
	 * network work onCreate defers.
	 */
	private void initAsync () {

		PictureDAO pictureDAO = sDb.getPictureDAO();
		// Runs before the cursor is opened so the list reads the picture rows in their updated
		// state.
		pictureDAO.updateUploadingToUploadError(mRoom.room_id);

		// 대화 내역 DB
		ChatDAO chatDAO = sDb.getChatDAO();
		// Pruning happens before getListCursor, so expired rows never reach the adapter; room_type
		// 0 keeps 6*60 = 360 units and every other type 2*24 = 48 units of the same measure.
		if (mRoom.room_type == 0) {
			// 공지 채팅방 오래된 메시지 삭제
			chatDAO.deleteTimeout(mRoom.room_id, 6 * 60);
		} else {
			// 일반 채팅방 2일 이후 메시지 삭제
			chatDAO.deleteTimeout(mRoom.room_id, 2 * 24);
		}

		// 대화 내역 어뎁터
		mAdapter = new ChatListAdapter(getBaseContext(), chatDAO.getListCursor(mRoom.room_id), mRoom);
		// The adapter owns this room's cursor until onDestroy detaches it with changeCursor(null).
		lst_message.setAdapter(mAdapter);

		// 대화 내역 이벤트
		mAdapter.setListener(mChatListListener);

		// 대화 포지션 이동
		scrollToBottom(true);

		// 상태 관리 타이머
		startTimer();

		// 대화 가져오기
		int lastIndex = mRoom.lastIndex;
		// The next index not yet stored is the local last index plus one; with 41 stored and a
		// room lastIndex of 45 the request asks from 42, while a lastIndex of 41 sends nothing
		// unless mIsPush is set.
		int localLastIndex = getLocalLastIndex() + 1;
		if (lastIndex >= localLastIndex || mIsPush) {
			mIsFirstLoad = true;
			requestChatHistory(localLastIndex, 0);
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !mIsFirstFocus) {
			mIsFirstFocus = true;
			initAsync();

			// The join-complete message to ChatsView is delayed by the activity animation time
			// taken from resources.
			int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
			mRootView.postDelayed(new Runnable() {

				@Override
				public void run () {
					sMessage.send(MessageType.CHAT_ROOM_JOIN_COMPLETE, null, ChatsView.class);
				}
			}, delay);
		}
	}

	@Override
	protected void onPause () {
		// Clearing the current room on pause and setting it on resume means it names this room
		// only while the activity is in front.
		sData.setCurrentRoomId(null);
		super.onPause();
	}

	@Override
	protected void onResume () {
		sData.setCurrentRoomId(mRoom.room_id);
		super.onResume();
	}

	@Override
	public void onBackPressed () {
		// Each back press closes only the topmost open layer, in this order: file guide, colour
		// picker, input menu, keyboard; the activity itself is left only when none is open.
		if (file_guide.getVisibility() == View.VISIBLE) {
			hideFileGuide();
		} else if (mColorPicker.isShown()) {
			mColorPicker.hide();
		} else if (mIsInputMenu) {
			doInputMenu();
		} else if (sKeyboard.isVisible()) {
			sKeyboard.hideKeyboard(edt_input_message);
		} else {
			super.onBackPressed();
		}
	};

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 is the one doInputCamera passes to startActivityForResult.
		switch (requestCode) {
			// 카메라
			case 2:
				// A result code of 0 is Activity.RESULT_CANCELED; any exception while handling the
				// photo becomes a file-not-found toast.
				boolean isCancel = resultCode == 0 ? true : false;
				try {
					onTakePhoto(isCancel, data);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showToast(getString(R.string.chat_file_error_not_found));
				}
				break;
		}
	}

	/**
	 * Returns null when the DAO has no row for the id; callers treat null as a reason to leave.
	 */
	private RoomData getRoomData (String roomId) {
		RoomDAO dao = sDb.getRoomDAO();
		RoomModel model = dao.get(roomId);
		return model == null ? null : model.toData();
	}

	private void initCommonView () {
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setOnClickListener(mClickListener);

		findViewById(R.id.btn_back).setOnClickListener(mClickListener);
	}

	private void initInputView () {
		edt_input_message = (BackPressEditText) findViewById(R.id.edt_input_message);
		// Routes the edit box's back callback into onBackPressed, so the same layered closing
		// applies while the text field has focus.
		edt_input_message.setOnBackPressListener(new BackPressEditText.OnBackPressListener() {

			@Override
			public void onBackPress () {
				onBackPressed();
			}
		});
		edt_input_message.addTextChangedListener(new TextWatcher() {

			// Truncates text longer than CHATS_WRITE_MAX_LENHTH, keeping the first max characters
			// and placing the cursor at the end. The setText call re-enters this watcher, but the
			// second pass sees exactly max characters and does not cut again.
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
				// 한번에 입력 가능한 글자 수 체크
				int max = Constants.CHATS_WRITE_MAX_LENHTH;
				if (s.length() > max) {
					ToastUtils.showToast(getString(R.string.chat_room_input_error2));
					String text = s.subSequence(0, max).toString();
					edt_input_message.setText(text);
					edt_input_message.setSelection(max, max);
				}

				String message = edt_input_message.getText().toString();
				// Send stays disabled for text that is empty after trimming, so input of only
				// spaces cannot be sent.
				if (TextUtils.isEmpty(message.trim())) {
					btn_input_send.setEnabled(false);
				} else {
					btn_input_send.setEnabled(true);
				}

				hideColorPicker();
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged (Editable s) {}
		});
		// Returning false lets the edit box still take the touch; the listener only notes whether
		// the list was at the bottom.
		edt_input_message.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch (View v, MotionEvent event) {
				if (lst_message.isBottom() && !mIsBottom) {
					mIsBottom = true;
				}
				return false;
			}
		});
		
		boolean isInviter = (mRoom.is_inviter == 1) ? true : false;
		String status = mRoom.room_status;

		// Only the invited side of a 1:1 room (is_inviter not 1) whose status is not chat_stayed
		// gets the keyboard on entry; the call is posted so it runs after onCreate returns.
		if (isInviter == false && mRoom.room_type == 1) {
			if (!"chat_stayed".equals(status)) {
				edt_input_message.post(new Runnable() {
					@Override
					public void run () {
						sKeyboard.showKeyboard(edt_input_message);
					}
				});
			}
		} 
		

		// 추가 메뉴 버튼
		btn_input_menu = (ImageButton) findViewById(R.id.btn_input_menu);
		btn_input_menu.setOnClickListener(mClickListener);

		// 갤러리 선택 버튼
		btn_input_gallery = (ImageButton) findViewById(R.id.btn_input_gallery);
		// Gallery starts selected, so the first opening of the input menu shows the image gallery.
		btn_input_gallery.setSelected(true);
		btn_input_gallery.setOnClickListener(mClickListener);

		// 카메라 선택 버튼
		btn_input_camera = (ImageButton) findViewById(R.id.btn_input_camera);
		btn_input_camera.setOnClickListener(mClickListener);

		// 동영상 선택 버튼
		btn_input_video = (ImageButton) findViewById(R.id.btn_input_video);
		btn_input_video.setOnClickListener(mClickListener);
		
		// 음악 선택 버튼
		btn_input_music = (ImageButton) findViewById(R.id.btn_input_music);
		btn_input_music.setOnClickListener(mClickListener);

		// 대화방 가이드 메시지
		file_guide = findViewById(R.id.v_file_guide);
		file_guide.setVisibility(View.GONE);

		// 추가 메뉴
		rl_input_menu = findViewById(R.id.rl_input_menu);
		rl_input_menu.setVisibility(View.GONE);

		// 입력 박스
		rl_input_edit = findViewById(R.id.rl_input_edit);
		rl_input_edit.setVisibility(View.VISIBLE);

		// 갤러리 팝업
		mGalleryPopup = (GalleryPopup) getLayoutInflater().inflate(R.layout.dialog_gallery, null);
		mGalleryPopup.setListener(mGalleryPopupListener);

		// 컬러 피커
		mColorPicker = (ColorPickerView) findViewById(R.id.v_color_picker);
		mColorPicker.hide();
		mColorPicker.setListener(mColorPickerListener);

		// 현재 선택된 색상표
		img_input_color = (CircleImageView) findViewById(R.id.img_input_color);
		rl_input_color = findViewById(R.id.rl_input_color);
		rl_input_color.setOnClickListener(mClickListener);
		// The swatch starts with the picker's current colour and no border; only white later gains
		// a border in mColorPickerListener.
		img_input_color.setColorFilter(mColorPicker.getColor());
		img_input_color.setBorderColor(Color.parseColor("#cacaca"));
		img_input_color.setBorderWidth(0);

		// 전송 버튼
		btn_input_send = (ImageButton) findViewById(R.id.btn_input_send);
		btn_input_send.setOnClickListener(mClickListener);
		// Starts disabled until the text watcher sees non-blank input.
		btn_input_send.setEnabled(false);

		// 채팅 락 이미지
		img_input_lock = (ImageView) findViewById(R.id.img_input_lock);

	}

	private void initListView () {
		lst_message = (ScrollListView) findViewById(R.id.lst_message);
	}

	private void initMenuView () {
		// 메뉴 버튼
		btn_menu = (ImageButton) findViewById(R.id.btn_menu);
		btn_menu.setOnClickListener(mClickListener);
		// INVISIBLE rather than GONE keeps the title layout unchanged while room_type 0 gets no
		// menu.
		if (mRoom.room_type == 0) {
			btn_menu.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy () {
		// Cancelling the timer first stops further onTimer posts before the adapter loses its
		// cursor; mAdapter is null when the window never gained focus.
		stopTimer();
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/**
	 * Returns the DAO's newest stored message index for this room; callers add one to get the
	 * first index to request.
	 */
	private int getLocalLastIndex () {
		ChatDAO dao = sDb.getChatDAO();
		int index = dao.getLocalLastIndex(mRoom.room_id);
		Debug.d(TAG, "getLocalLastIndex = " + index);
		return index;
	}

	/**
	 * Returns the DAO's highest sub index under one message index; uploadPicture adds one to place
	 * a new picture row after it.
	 */
	private int getLocalLastSubIndex (int messageIndex) {
		ChatDAO dao = sDb.getChatDAO();
		int index = dao.getLocalLastSubIndex(mRoom.room_id, messageIndex);
		Debug.d(TAG, "getLocalLastSubIndex = " + index);
		return index;
	}

	// 방 상태 업데이트
	private void onUpdateRoomStatus () {
		// Re-reads the room so updateView and updateTitle see the latest status; a deleted room
		// makes the activity leave.
		mRoom = getRoomData(mRoom.room_id);

		if (mRoom == null) {
			doBack();
		} else {
			updateView();
		}
	}

	// 대화내용 업데이트
	private void onUpdateHistory () {

		// 상태값 변경 체크
		onUpdateRoomStatus();

		// The status is refreshed before requesting, and the request starts at the first index not
		// yet stored.
		int localLastIndex = getLocalLastIndex() + 1;
		requestChatHistory(localLastIndex, 0);
	}

	@Override
	protected void onKeyboardChange (boolean isVisible) {
		if (isVisible) {
			if (mIsBottom) {
				mIsBottom = false;
				scrollToBottom(true);
			}
		} else {
			if (mIsInputMenu) {
				doInputMenu();
			}
		}

		hideColorPicker();
	};

	/**
	 * Only 1:1 rooms (room_type 1) can be locked. The inviter is blocked while the status is
	 * empty, "new" or "invite_accepted" and free once it is "chat_stayed"; the invitee is never
	 * blocked. The lock icon shows exactly when input is blocked.
	 */
	private void updateView () {
		if (mRoom.room_type == 1) {
			boolean isInputBlock = false;
			boolean isInvite = (mRoom.is_inviter == 1) ? true : false;
			String status = mRoom.room_status;

			if (isInvite) {
				if (!TextUtils.isEmpty(status) && !"new".equals(status)) {
					if (status.equals("invite_accepted")) {
						isInputBlock = true;
					} else if (status.equals("chat_stayed")) {
						isInputBlock = false;
					}
				} else {
					isInputBlock = true;
				}
			} else {
				if (!TextUtils.isEmpty(status) && !"new".equals(status)) {
					if (status.equals("invite_accepted")) {
						isInputBlock = false;
					} else if (status.equals("chat_stayed")) {
						isInputBlock = false;
					}
				} else {
					isInputBlock = false;
				}
			}

			if (isInputBlock) {
				edt_input_message.setEnabled(false);
				img_input_lock.setVisibility(View.VISIBLE);
			} else {
				edt_input_message.setEnabled(true);
				img_input_lock.setVisibility(View.GONE);
			}
		}
	}

	private void updateTitle () {
		if (mRoom != null) {
			if (mRoom.room_type == 1) {
				boolean isInvite = (mRoom.is_inviter == 1) ? true : false;
				String status = mRoom.room_status;

				// The countdown needs at least five ticks and a status other than chat_stayed in
				// any letter case; before that, onCreate's call with a count of 0 shows a name
				// title.
				if (mTimerCount >= 5 && !"chat_stayed".equalsIgnoreCase(status)) {
					String title = null;

					String time = getString(R.string.chat_room_time_remaining);
					// The deadline is invite_time plus time_out_period; once TimeUtils.isTimeout
					// reports it passed, the clock is fixed at 00:00:00.
					long timeout = mRoom.invite_time + mRoom.time_out_period;

					if (TimeUtils.isTimeout(timeout)) {
						title = String.format("%s %s", time, "00:00:00");
					} else {
						title = String.format("%s %s", time, TimeUtils.getHHMMSS(timeout));
					}

					int color = getResources().getColor(R.color.default_orange_color);
					SpannableString spanTitle = new SpannableString(title);
					// The format inserts one space after the label, so the orange span starts at
					// label length plus one and colours only the clock; a 9-character label gives
					// a span from 10 to the end.
					int start = time.length() + 1;
					int end = title.length();
					spanTitle.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					txt_title.setText(spanTitle);
				} else if (isInvite) {
					String myName = getString(R.string.chat_room_anon_name);
					String inviteeName = mRoom.invitee_call_name;
					if (TextUtils.isEmpty(inviteeName)) {
						inviteeName = getString(R.string.chat_room_anon_name);
					}

					String title = String.format("%s %s", myName, inviteeName);
					SpannableString spanTitle = new SpannableString(title);
					Drawable draw = getResources().getDrawable(R.drawable.ico_chat_send);
					draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
					ImageSpan span = new ImageSpan(draw, ImageSpan.ALIGN_BASELINE);
					// The ImageSpan covers the one character at myName.length(), which is the
					// space the format put between the two names, so the icon replaces that space.
					int pos = myName.length();
					spanTitle.setSpan(span, pos, pos + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					txt_title.setText(spanTitle);
				} else {
					// The invited side sees the inviter's call name; room_type 2 shows the room
					// title and any other type shows the system name.
					txt_title.setText(mRoom.inviter_call_name);
				}

			} else if (mRoom.room_type == 2) {
				txt_title.setText(mRoom.room_title);
			} else {
				txt_title.setText(getString(R.string.chat_list_system_name));
			}
		}
	}

	// 타이머
	private void startTimer () {
		// The Handler is created on the main thread, from initAsync, so onTimer runs there and may
		// touch views, while java.util.Timer fires on its own thread. The first tick is immediate,
		// then one every 1000 ms.
		mHandler = new Handler();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run () {
				mHandler.post(new Runnable() {

					@Override
					public void run () {
						onTimer();
					}
				});
			}
		}, 0, 1000);
	}

	private void stopTimer () {
		// mTimer is null when initAsync never ran, for example when the room was missing.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private void onTimer () {
		// The counter wraps after exceeding 9999; the next tick then stores 1, so updateTitle
		// shows the name title for the following four ticks.
		if (mTimerCount > 9999) {
			mTimerCount = 0;
		}
		
		mTimerCount++;
		updateTitle();

		// The visible rows are not redrawn during a scroll.
		if (!lst_message.isScrolling()) {
			invalidateList();
		}
	}

	/**
	 * Walks only the visible rows and redraws the whole list for each row still changing: a
	 * picture younger than CHATS_PICTURE_EXPIRE, or an upload_p2p_file system message whose
	 * FileModel reports isUpload() or has isInvalidate set. Several such rows cause several
	 * redraws in one tick.
	 */
	private void invalidateList () {
		ListView list = lst_message;

		int firstVisibleRow = list.getFirstVisiblePosition();
		int lastVisibleRow = list.getLastVisiblePosition();
		for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {

			ChatData chat = null;

			try {
				// Rows whose item is not a ChatData throw here and are skipped.
				chat = (ChatData) list.getItemAtPosition(i);
			} catch (Exception e) {
				continue;
			}

			if (chat != null) {
				JSONObject json = null;

				// json 파싱 (이미지 검증)
				if (chat.msg.msg != null) {
					try {
						// Plain text that is not JSON leaves json null, so the row falls through
						// to the system-message test.
						json = new JSONObject(chat.msg.msg);
					} catch (JSONException e) {
					}
				}

				// 이미지나 시스템 메시지로 분류
				if (json != null && !json.isNull("picture")) {
					long hour = TimeUtils.getUpdateTime(chat.msg.ts);
					if (Constants.CHATS_PICTURE_EXPIRE > hour) {
						list.invalidateViews();
					}
				} else if (chat.msg.system_msg != null) {
					String systemType = null;
					JSONObject fileJson = null;

					JSONObject systemJson = chat.msg.system_msg;
					try {
						systemType = systemJson.getString("type");
						if (systemJson.has("msg")) {
							fileJson = systemJson.getJSONObject("msg");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (systemType != null && fileJson != null) {
						if ("upload_p2p_file".equals(systemType)) {
							// json 파싱
							FileData fileData = new FileData();
							// The system message's "msg" object fills a FileData whose file_name
							// is the key for the FileDAO lookup.
							ReflectionUtils.jsonToObject(fileData, fileJson.toString());
							if (fileData != null) {
								FileModel model = sDb.getFileDAO().get(fileData.file_name);
								if (model != null) {
									if (model.isUpload()) {
										list.invalidateViews();
									} else if(model.isInvalidate) {
										list.invalidateViews();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// 메시지 보내기
	private void sendMessage () {
		// Blank input is cleared with a warning. Otherwise the box is cleared before sending, and
		// the body is a JSON object with "text" and the picker's selected "color";
		// responseSayChatRoom can put the text back if the send fails.
		String message = edt_input_message.getText().toString();
		if (TextUtils.isEmpty(message.trim())) {
			edt_input_message.setText("");
			ToastUtils.showToast(getString(R.string.chat_room_input_error1));
		} else {
			edt_input_message.setText("");

			String color = mColorPicker.getSelectedColor();

			JSONObject json = new JSONObject();

			try {
				json.put("text", message);
				json.put("color", color);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			requestSayChatRoom(json.toString());
		}
	}

	// 사진 보내기
	private void sendPicture (PictureModel model) {

		PictureDAO pictureDAO = sDb.getPictureDAO();
		PictureModel pictureModel = pictureDAO.get(model.roomId, model.msg_index, model.sub_index);

		String message = null;

		BitmapUtils.SampleSize pictureSize = null;
		BitmapUtils.SampleSize thumbnailSize = null;

		if (pictureModel != null) {
			pictureSize = new BitmapUtils.SampleSize(pictureModel.picture_width, pictureModel.picture_height);
			thumbnailSize = new BitmapUtils.SampleSize(pictureModel.thumnail_width, pictureModel.thumnail_height);
		} else {
			pictureSize = new BitmapUtils.SampleSize(0, 0);
			thumbnailSize = new BitmapUtils.SampleSize(0, 0);
		}

		message = createPictureMessage(model.picture, model.thumnail, model.msg_index, model.sub_index,
			pictureSize, thumbnailSize);

		requestSayChatRoom(message);
	}

	// 화면1) 이미지 전송
	private String createPictureMessage (String picture, String thumbnail, int messageIndex, int subIndex, BitmapUtils.SampleSize pictureSize,
		BitmapUtils.SampleSize thumbnailSize) {
		JSONObject json = new JSONObject();
		JSONObject pictureJson = new JSONObject();
		try {
			// 이미지 경로
			pictureJson.put("picture", picture);
			pictureJson.put("picture_width", pictureSize.width);
			pictureJson.put("picture_height", pictureSize.height);

			// 썸네일 경로
			pictureJson.put("thumbnail", thumbnail);
			pictureJson.put("thumbnail_width", thumbnailSize.width);
			pictureJson.put("thumbnail_height", thumbnailSize.height);
			
			// 이미지 위치
			pictureJson.put("msg_index", messageIndex);
			pictureJson.put("sub_index", subIndex);

			json.put("picture", pictureJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	// 메시지 저장
	// ============================================================
	// 서버에서 받은 메시지 DB 저장, 업로드 중이거나 시스템 메시지 처리
	// ============================================================
	private boolean saveMessage (ChatData data, boolean isLocal) {
		boolean isPrint = true;

		ChatData pendingData = null;
		// The message is the user's own when its chatter_id matches the room's, ignoring case.
		boolean isMyMessage = mRoom.chatter_id.equalsIgnoreCase(data.msg.chatter_id);

		ChatDAO chatDAO = sDb.getChatDAO();

		// 서버에서 수신
		if (isLocal == false) {
			JSONObject json = null;

			// json 파싱 (이미지 검증)
			if (data.msg.msg != null) {
				try {
					json = new JSONObject(data.msg.msg);
				} catch (JSONException e) {
				}
			}

			// 중간 메시지 삽입
			if (data.msg.system_msg != null) {
				String type = null;

				// 화면3) 1:1 대화초대
				try {
					type = data.msg.system_msg.getString("type");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// An invite system message gets an extra note row: the sender's side shows
				// chat_room_send_text2 with type "sending", the receiver's side a text naming the
				// inviter with type "receive".
				if ("invite_1to1_chat_room".equals(type)) {
					pendingData = new ChatData();

					ChatData.Msg msg = pendingData.msg;
					msg.room_id = data.msg.room_id;
					msg.chatter_id = data.msg.chatter_id;
					msg.disp_name = data.msg.disp_name;
					msg.profile_image = data.msg.profile_image;
					msg.ts = data.msg.ts;

					JSONObject systemJSON = new JSONObject();
					
					if (isMyMessage) {
						try {
							systemJSON.put("type", "sending");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						msg.msg = getString(R.string.chat_room_send_text2);

					} else {
						try {
							systemJSON.put("type", "receive");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						msg.msg = getString(R.string.chat_room_receive_text1, mRoom.inviter_call_name);
					}
					
					msg.system_msg = systemJSON;
				}
			} else if (isMyMessage && json != null && !json.isNull("picture")) {
				// 화면1) 파일 업로드 중
				int messageIndex = 0;
				int subIndex = 0;
				try {
					JSONObject pictureJson = json.getJSONObject("picture");
					messageIndex = pictureJson.getInt("msg_index");
					subIndex = pictureJson.getInt("sub_index");
				} catch (JSONException e) {

				}

				// A sub_index of 0, which is also what remains when the JSON lacks the keys, skips
				// the lookup of a local picture row.
				if (subIndex > 0) {
					PictureDAO pictureDAO = sDb.getPictureDAO();
					PictureModel pictureModel = pictureDAO.get(mRoom.room_id, messageIndex, subIndex);
					ChatModel model = chatDAO.get(mRoom.room_id, messageIndex, subIndex);
					if (pictureModel != null && model != null) {
						// 사진 처리 완료
						pictureModel.status = 7;
						pictureDAO.update(pictureModel);

						// 사진 이미지 메시지
						ChatData.Msg newMsg = new ChatData.Msg();
						ReflectionUtils.jsonToObject(newMsg, model.msg);
						newMsg.disp_name = data.msg.disp_name;
						newMsg.profile_image = data.msg.profile_image;
						newMsg.ts = data.msg.ts;

						model.msg = ReflectionUtils.objectToJson(newMsg);
						chatDAO.update(model);
						refresh();
						isPrint = false;
					}
				}
			} else if (json != null && !json.isNull("text")) {

			}
		}

		// 최종 메시지 삽입
		ChatModel model = new ChatModel(data);
		// A row is stored only if no row with the same room, msg_index and sub_index exists, so
		// repeated history replies add nothing twice. The note row goes in at sub_index plus one,
		// only together with a new message.
		if (chatDAO.get(model.roomId, model.msg_index, model.sub_index) == null) {
			chatDAO.insert(model);

			if (pendingData != null) {
				pendingData.msg_index = model.msg_index;
				pendingData.sub_index = model.sub_index + 1;

				ChatModel pendingModel = new ChatModel(pendingData);
				chatDAO.insert(pendingModel);
			}
		}

		return isPrint;
	}

	// 메시지 출력
	private void printMessage (boolean isFastScroll) {
		// 화면 업데이트
		refresh();

		// 대화 위치 이동
		boolean isBottom = true;
		// Every branch scrolls to the last row: a fast request jumps, a slow request at the bottom
		// scrolls smoothly, and a slow request away from the bottom jumps.
		if (lst_message != null) {
			isBottom = lst_message.isBottom();
		}
		
		if (isFastScroll || isBottom) {
			scrollToBottom(isFastScroll);
		} else {
			scrollToBottom(true);
		}
	}

	// 화면 업데이트
	private void refresh () {
		if (mAdapter != null) {
			mAdapter.refresh();
		}
	}

	// 파일 업로드
	private void prepareUploadPicture (String picture, String thumbnail) {
		// 하트 비트로 시작
		ImageExtraData extraData = new ImageExtraData(picture, thumbnail);
		requestHeartBeat(extraData);
	}

	// 파일 업로드
	private void uploadPicture (String picture, String thumbnail) {
		
		// Sizes take the EXIF rotation into account; the thumbnail size is computed with a limit
		// of 640 and the picture without one.
		int degree = BitmapUtils.getExifOrientation(picture);
		BitmapUtils.SampleSize pictureSize = BitmapUtils.getSampleSize(picture, 0, degree);
		BitmapUtils.SampleSize thumbnailSize = BitmapUtils.getSampleSize(thumbnail, 640, degree);
		
		// ================
		// 서버에 파일 업로드
		// ================

		// DB 저장
		final PictureDAO pictureDAO = sDb.getPictureDAO();

		final PictureModel model = new PictureModel();
		model.roomId = mRoom.room_id;
		model.chatterId = mRoom.chatter_id;
		// The picture joins the newest stored message as its next sub row; with last message 41
		// holding sub rows up to 2, it is stored at 41 and 3.
		model.msg_index = getLocalLastIndex();
		model.sub_index = getLocalLastSubIndex(model.msg_index) + 1;
		model.picture = picture;
		model.picture_width = pictureSize.width;
		model.picture_height = pictureSize.height;
		model.thumnail = thumbnail;
		model.thumnail_width = thumbnailSize.width;
		model.thumnail_height = thumbnailSize.height;
		model.status = 0;
		model.percent = 0;
		model.ts = TimeUtils.getNow();
		// The picture row is stored with status 0 before the upload, so a retry or restart can
		// find it by room, msg_index and sub_index.
		pictureDAO.insert(model);

		// 메시지 생성
		ChatData data = new ChatData();
		data.msg.room_id = model.roomId;
		data.msg.chatter_id = model.chatterId;
		data.msg_index = model.msg_index;
		data.sub_index = model.sub_index;
		data.msg.disp_name = "";
		data.msg.profile_image = "";
		data.msg.msg = createPictureMessage(picture, thumbnail, data.msg_index, data.sub_index, pictureSize,
			thumbnailSize);
		data.msg.ts = TimeUtils.getNow();

		// DB 저장
		saveMessage(data, true);

		// 대화 출력
		printMessage(false);
		
		// 파일 업로드
		int uploadType = mIsGroup ? 2 : 1;

		// The callbacks write status 1 while in progress, 2 with percent 100 on completion and 3
		// on error, redrawing the list each time; only completion announces the picture through
		// sendPicture.
		sNetwork.uploadPicture(uploadType, model, new PictureClient.OnPictureClientListener() {

			@Override
			public void onError (PictureModel model, String error) {
				Debug.d(TAG, "onError = " + error);

				model.status = 3;
				pictureDAO.update(model);
				lst_message.invalidateViews();
			}

			@Override
			public void onProgress (PictureModel model) {

				Debug.d(TAG, "onProgress = " + model.percent);

				model.status = 1;
				pictureDAO.update(model);
				lst_message.invalidateViews();
			}

			@Override
			public void onCompleted (PictureModel model) {

				model.status = 2;
				model.percent = 100;
				pictureDAO.update(model);
				lst_message.invalidateViews();

				// 대화 보내기
				sendPicture(model);
			}
		});
	}
	
	/**
	 * Starts a video or music upload. It refuses while busy, off Wi-Fi or for an empty or missing
	 * file, then picks a unique name and a thumbnail. It enforces the deploy count limits before
	 * uploading the thumbnail and then the file.
	 */
	private void uploadFile (String filePath, Bitmap thumbnail, String fileType) {
		if (mIsUploadBusy) {
			return;
		}
		
		if (sFilePeer.isNetworkWifi() == false) {
			ToastUtils.showToast(getString(R.string.chat_file_upload_error_not_wifi));
			return;
		}

		File file = new File(filePath);
		// File.length() returns 0 for a file that does not exist, so the zero check covers both
		// cases.
		long fileSize = file.length();

		if (fileSize == 0) {
			ToastUtils.showToast(getString(R.string.chat_file_error_not_found));
			return;
		}

		// 파일 정보 생성
		FileInfoData fileInfo = new FileInfoData();
		fileInfo.setFilePath(filePath);

		// 동일 업로드 파일이 없으면 리네임
		FileModel model = sFilePeer.getUploadFileFromPath(filePath, true);
		
		String fileKey = null;
		
		// A path already being deployed reuses its stored name and thumbnail. A new path with
		// earlier deploys gets the count in brackets: "song.mp3" with 2 becomes "song(2).mp3", and
		// "notes" with no extension and 1 becomes "notes(1)".
		if (model != null) {
			fileKey = model.fileName;
		} else {
			int exitCount = sFilePeer.getDeployFileCount(filePath);
			
			if (exitCount == 0) {
				fileKey = fileInfo.fileName;
			} else {
				String name = StringUtils.getFilename(fileInfo.fileName);
				String extension = StringUtils.getFileExtension(name);
				if (!TextUtils.isEmpty(extension)) {
					extension = "." + extension;
				}
				// For "song.mp3" the extension is ".mp3", length 4, so pos is 8 - 4 = 4 and the
				// base is "song".
				int pos = name.length() - extension.length();
				if (pos > 0) {
					name = name.substring(0, pos);
				}
				fileKey = String.format("%s(%d)%s", name, exitCount, extension);
			}
		}
		
		// 썸네일 파일 만들기
		int deployFileCount = sFilePeer.getDeployFileCount();
		
		String fileThumbnail = null;
		
		if (model != null) {
			fileThumbnail = model.fileThumnail;
		} else {
			if (thumbnail == null) {
				if ("music".equals(fileType)) {
					// 음악 썸네일 만들기
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					// If the music file has no embedded picture or cannot be read, thumbnail
					// stays null, and no thumbnail file is written.
					try {
						retriever.setDataSource(filePath);
						byte[] art = retriever.getEmbeddedPicture();
						if (art != null) {
							thumbnail = BitmapFactory.decodeByteArray(art, 0, art.length);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							retriever.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				} else if ("video".equals(fileType)) {
					// 비디오 썸네일 만들기
					thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
				}
			}
			
			if (thumbnail != null) {
				String newThumbnailPath = BitmapUtils.saveBitmapToFileCache(getBaseContext(), thumbnail, fileKey);
				fileThumbnail = "file://" + newThumbnailPath;
			}
			
			deployFileCount++;
		}

		// 대화 정보 갱신
		fileInfo.fileType = fileType;
		fileInfo.fileSize = fileSize;

		// 추가로 보내진 파일 rename
		fileInfo.setFileKey(fileKey);
		fileInfo.thumbnail = fileThumbnail;
		
		// 10장 이상 보낼시 체크 및 100장 이상 제한
		if (deployFileCount > Constants.FILE_DEPLOY_MAX_COUNT) {
			return;
		} else if (deployFileCount > Constants.FILE_DEPLOY_CONTINUE_COUNT && sIsDeployContinue == false) {
			
			final Bitmap finalThumbnail = thumbnail;
			final FileInfoData finalFileInfo = fileInfo;
			
			String message = getString(R.string.chat_file_dialog_uplaod_continue);
			CommonDialog dialog = new CommonDialog(this);
			dialog.setMessage(message);
			dialog.setDefaultButtonText();
			dialog.setOnDialogListener(new OnDialogListener() {
				@Override
				public void onClick (int which) {
					switch(which) {
					// Button 1 confirms and uploads with the values captured before the dialog;
					// button 2 just clears the flag.
					case 1:
						sIsDeployContinue = true;
						uploadthumbnailAndFile(finalThumbnail, finalFileInfo);
						break;
					case 2:
						sIsDeployContinue = false;
						break;
					}
				}
			});
			dialog.show();
			return;
		}
	
		sIsDeployContinue = false;
		uploadthumbnailAndFile(thumbnail, fileInfo);
	}
	
	private void uploadthumbnailAndFile (Bitmap thumbnail, final FileInfoData fileInfo) {
		
		mIsUploadBusy = true;
		
		if (thumbnail != null) {
			sNetwork.uploadThumbnail(3, thumbnail, new PictureClient.OnPictureClientListener() {

				@Override
				public void onError (PictureModel model, String error) {
					Debug.d(TAG, "onError = " + error);
					requestStartUploadFile(fileInfo, "");
				}

				@Override
				public void onProgress (PictureModel model) {
					Debug.d(TAG, "onProgress = " + model.percent);
				}

				@Override
				public void onCompleted (PictureModel model) {
					String thumbnail = model.thumnail;
					requestStartUploadFile(fileInfo, thumbnail);
					
				}
			});
			
		} else {
			requestStartUploadFile(fileInfo, "");
		}
	}

	// ====================
	// 각종 이벤트
	// ====================
	private void doTitle () {
		// 서비스 신청 채팅방 타이틀에서 바로서비스 신청가능
		if (mRoom.room_second_type == 7) {
			sStack.finishAll(1);
			sMessage.send(MessageType.ADVICE_PUSH_JOIN, mRoom.room_id, AdviceView.class);
			sMessage.send(MessageType.MAIN_MOVE_PAGE, 2, MainActivity.class);
		}
	}

	private void doMenu () {
		// Closes the input menu first so its popup is not left open behind the configuration
		// screen.
		if (mIsInputMenu) {
			doInputMenu();
		}

		Intent i = new Intent(getBaseContext(), ChatsRoomConfigActivity.class);
		i.putExtra("roomId", mRoom.room_id);
		startActivity(i);
	}

	private void doBack () {
		if (mIsInputMenu) {
			doInputMenu();
		}
		// Leaves through sStack.finishAll(1) rather than finish(), after closing the input menu.
		sStack.finishAll(1);
	}

	private void scrollToBottom (boolean isFastScroll) {
		// Nothing scrolls before initAsync has created the adapter.
		if (mAdapter != null && lst_message != null) {
			int position = mAdapter.getCount() - 1;
			if (isFastScroll) {
				lst_message.setSelection(position);
			} else {
				lst_message.smoothScrollToPosition(position);
			}
		}
	}

	private void doInputColor () {
		if (mColorPicker.isShown()) {
			mColorPicker.hide();
		} else {
			mColorPicker.show();
		}
	}

	/**
	 * Closes the colour picker, the input menu and the keyboard, each only if open.
	 */
	private void hideAll () {
		if (mColorPicker.isShown()) {
			mColorPicker.hide();
		}

		if (mIsInputMenu) {
			doInputMenu();
		}

		if (sKeyboard.isVisible()) {
			sKeyboard.hideKeyboard(edt_input_message);
		}
	}

	private void hideColorPicker () {
		if (mColorPicker.isShown()) {
			mColorPicker.hide();
		}
	}

	private void hideFileGuide () {
		file_guide.setVisibility(View.GONE);
	}

	/**
	 * Toggles the input menu. Opening resets the menu to transparent so it fades in, re-applies
	 * the selected tab to the popup and shows the popup at the keyboard height. It also raises the
	 * keyboard if needed and shows the file guide once, tracked through sUser.
	 */
	private void doInputMenu () {
		mIsInputMenu = !mIsInputMenu;
		float rotaion;
		float alpha;
		if (mIsInputMenu) {
			rotaion = 45f;
			alpha = 1f;

			rl_input_menu.setAlpha(0);

			// 현재 탭 선택
			if (btn_input_gallery.isSelected()) {
				doInputImage();
			} else if (btn_input_video.isSelected()) {
				doInputVideo();
			} else if (btn_input_music.isSelected()) {
				doInputMusic();
			}

			// 갤러리 팝업
			mGalleryPopup.show(findViewById(R.id.rl_root), sKeyboard.getHeight());

			// 키보드 올리기
			if (!sKeyboard.isVisible()) {
				// 대화방 최하단으로 이동
				if (lst_message.isBottom() && !mIsBottom) {
					mIsBottom = true;
				}

				// 포커스 주고 올리기
				edt_input_message.requestFocus();
				sKeyboard.showKeyboard(edt_input_message);
			}

			// 파일 가이드 메시지 확인
			if (!sUser.isChatFileCuide()) {
				// The guide flag is saved before the guide appears, so it is shown on one opening
				// only.
				sUser.setChatFileCuide(true);
				file_guide.setVisibility(View.VISIBLE);
				file_guide.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch (View v, MotionEvent event) {
						hideFileGuide();
						return false;
					}
				});
			}
		} else {
			rotaion = 0f;
			alpha = 0f;

			// 갤러리 팝업
			mGalleryPopup.hide();
		}

		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(rl_input_menu, "alpha", alpha),
			ObjectAnimator.ofFloat(btn_input_menu, "rotation", rotaion));
		// The menu becomes visible when the 400 ms fade starts and is hidden at the end only if
		// still closed, so reopening during a close animation keeps it shown.
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart (Animator animation) {
				rl_input_menu.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat (Animator animation) {

			}

			@Override
			public void onAnimationEnd (Animator animation) {
				if (mIsInputMenu == false) {
					rl_input_menu.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel (Animator animation) {
			}
		});

		set.setDuration(400);
		set.start();
	}

	private void doInputImage () {
		btn_input_gallery.setSelected(true);
		btn_input_video.setSelected(false);
		btn_input_music.setSelected(false);
		mGalleryPopup.selectImageGallery();
	}

	/**
	 * Closes the menu, creates a png temp file in the external cache and asks the camera to write
	 * there with request code 2. Without a temp file no EXTRA_OUTPUT is set and mCameraPhotoPath
	 * is null.
	 */
	private void doInputCamera () {
		if (mIsInputMenu) {
			doInputMenu();
		}
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		File photoFile = FileUtils.createTempFile("png", getExternalCacheDir());

		if (photoFile == null) {
			mCameraPhotoPath = null;
		} else {
			mCameraPhotoPath = photoFile.getAbsolutePath();
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		}

		// 카메라 실행
		sStack.setIgnore(true);
		startActivityForResult(cameraIntent, 2);
	}

	private void doInputVideo () {
		btn_input_gallery.setSelected(false);
		btn_input_video.setSelected(true);
		btn_input_music.setSelected(false);
		mGalleryPopup.selectVideoGallery();
	}
	
	private void doInputMusic () {
		btn_input_gallery.setSelected(false);
		btn_input_video.setSelected(false);
		btn_input_music.setSelected(true);
		mGalleryPopup.selectMusicGallery();
	}

	/**
	 * Picks the photo path: with no result intent, the temp file; with extras and a data URI, the
	 * MediaStore DATA column of that URI; otherwise the temp file. The path is then rotated into a
	 * new file when saveRotateImage succeeds and used for both picture and thumbnail.
	 */
	private void onTakePhoto (boolean isCancel, Intent data) {
		if (!isCancel) {
			Uri selectedImage = null;
			String filePath = null;

			if (data == null) {
				if (mCameraPhotoPath == null) {
					return;
				}

				filePath = mCameraPhotoPath;

			} else {

				Bundle extras = data.getExtras();
				if (extras != null) {
					selectedImage = data.getData();
				}

				if (selectedImage != null) {
					String[] filePathColumn = {MediaStore.Images.Media.DATA};

					// The cursor is closed in finally even when reading the column throws.
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					try {
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} else {
					filePath = mCameraPhotoPath;
				}
			}

			if (!TextUtils.isEmpty(filePath)) {
				String newFilePath = BitmapUtils.saveRotateImage(filePath, getExternalCacheDir());
				if (newFilePath != null) {
					filePath = newFilePath;
				}
				prepareUploadPicture(filePath, filePath);
			}
		}
	}

	// ====================
	// 메시지 전송
	// ====================

	// 채팅 스테이
	private boolean requestStayChatRoom (boolean isStay) {
		boolean result = false;

		if (sNetwork != null && mRoom != null) {
			// Stay is sent only by the invitee of a 1:1 room whose status is "invite_accepted".
			// stay_or_block 1 means stay, 2 block (SC_STAY_CHAT_ROOM_REQ).
			if (mRoom.room_type == 1) {
				// 초대된 사람만 스테이
				if (mRoom.is_inviter == 0) {
					// 이미 스테이 패스
					if ( "invite_accepted".equals(mRoom.room_status)) {
						SC_STAY_CHAT_ROOM_REQ req = new SC_STAY_CHAT_ROOM_REQ();
						req.room_id = mRoom.room_id;
						req.chatter_id = mRoom.chatter_id;
						req.stay_or_block = isStay ? 1 : 2;
						// The result is true only when a request was actually handed to sNetwork.
						if (sNetwork.sendWithTarget(req, getClass(), SC_STAY_CHAT_ROOM_ACK.class)) {
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	private void responseStayChatRoom (SC_STAY_CHAT_ROOM_ACK res) {
	}

	// 채팅 이력
	private boolean requestChatHistory (int fromIndex, int toIndex) {
		Debug.d(TAG, "requestChatHistory fromIndex =  "+fromIndex+", toIndex = "+toIndex);
		boolean result = false;

		SC_LOAD_CHAT_HISTORY_REQ req = new SC_LOAD_CHAT_HISTORY_REQ();
		req.room_id = mRoom.room_id;
		req.chatter_id = mRoom.chatter_id;
		req.from_index = fromIndex;
		req.to_index = toIndex;
		if (sNetwork.sendWithTarget(req, getClass(), SC_LOAD_CHAT_HISTORY_ACK.class)) {
			result = true;
		}

		return result;
	}

	/**
	 * Each array element is a JSON string parsed into ChatData; "[]" entries and rows without
	 * room_id are skipped. All rows are stored before one print, and the read index is then sent
	 * as the reply's last_msg_index.
	 */
	private void responseChatHistory (SC_LOAD_CHAT_HISTORY_ACK res) {
		JSONArray jsonArray = res.msg_list;

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				String jsonString = null;
				try {
					jsonString = jsonArray.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsonString != null && !jsonString.equals("[]")) {
					if (jsonString != null) {
						ChatData data = new ChatData();
						ReflectionUtils.jsonToObject(data, jsonString);
						if (data.msg.room_id != null) {
							saveMessage(data, false);
						}
					}
				}
			}

			if (mIsFirstLoad) {
				mIsFirstLoad = false;
				printMessage(true);
			} else {
				printMessage(false);
			}

			// 메시지 읽음 처리
			requestCheckRead(res.last_msg_index);
		}
	}

	// 메시지 전송
	private boolean requestSayChatRoom (String message) {
		boolean result = false;

		if (sNetwork != null && mRoom != null) {

			// 스테이 메시지 전송
			requestStayChatRoom(true);

			// 메시지 전송
			SC_SAY_CHAT_ROOM_REQ req = new SC_SAY_CHAT_ROOM_REQ();
			req.room_id = mRoom.room_id;
			req.chatter_id = mRoom.chatter_id;
			req.msg = message;
			if (sNetwork.sendWithTarget(req, getClass(), SC_SAY_CHAT_ROOM_ACK.class, message)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * On failure, only a message with "text" is restored, and only while the box is still empty,
	 * so newer typing is never overwritten; picture messages have no "text" and are not restored.
	 */
	private void responseSayChatRoom (SC_SAY_CHAT_ROOM_ACK res) {
		if (res.isSuccess() == false) {
			Object extra = res.getExtraData();
			if (extra instanceof String && edt_input_message.getText().length() == 0) {
				try {
					JSONObject json = new JSONObject((String) extra);
					if (json.has("text")) {
						edt_input_message.setText(json.getString("text"));
						edt_input_message.setSelection(edt_input_message.getText().length());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 실시간 메시지
	private void notificationNewChatMessge (SC_NEW_CHAT_MSG_NOTI res) {
		// Notifications for other rooms are ignored.
		if (mRoom.room_id.equals(res.msg.room_id)) {
			int lastIndex = getLocalLastIndex() + 1;
			int diff = res.msg_index - lastIndex;
			
			// A jump past the next expected index loads the gap from history: with 41 stored, a
			// notification for 45 gives a diff of 3 and a request for 42 to 45. A diff of 0 or
			// less stores the message directly, where the duplicate check in saveMessage drops
			// repeats.
			if (diff > 0) {
				requestChatHistory(lastIndex, res.msg_index);
				
			} else {
				ChatData data = new ChatData();
				data.msg_index = res.msg_index;
				data.msg.disp_name = res.msg.disp_name;
				data.msg.profile_image = res.msg.profile_image;
				data.msg.msg = res.msg.msg;
				data.msg.ts = res.msg.ts;
				data.msg.room_id = res.msg.room_id;
				data.msg.chatter_id = res.msg.chatter_id;
				data.msg.system_msg = res.msg.system_msg;

				// DB 저장
				if (saveMessage(data, false)) {
					printMessage(false);
				}
				
				// The read index sent is the newest stored one after the save, not the
				// notification's own index.
				requestCheckRead(getLocalLastIndex());
			}
		}
	}

	// 읽음 처리
	private boolean requestCheckRead (int readIndex) {
		boolean result = false;

		SC_CHECK_READ_REQ req = new SC_CHECK_READ_REQ();
		req.room_id = mRoom.room_id;
		req.chatter_id = mRoom.chatter_id;
		req.last_read_index = readIndex;
		sMessage.post(MessageType.CHAT_ROOM_UPDATE_READINDEX, req, ChatsView.class);
		if (sNetwork.sendWithTarget(req, getClass(), null)) {
			result = true;
		}

		return result;
	}

	// 파일 전송 (업로드)
	private void requestStartUploadFile (FileInfoData fileInfo, String thumbnail) {

		// 마지막 파일 작업 세팅
		sUser.setFileLastAction(1);

		// 대화방 지키기
		requestStayChatRoom(true);

		// 파일 전송
		if (TextUtils.isEmpty(thumbnail) == false) {
			fileInfo.thumbnail = thumbnail;
		}

		P2P_START_UPLOAD_FILE_REQ req = new P2P_START_UPLOAD_FILE_REQ();
		req.room_id = mRoom.room_id;
		req.chatter_id = mRoom.chatter_id;
		req.file_name = fileInfo.getFileKey();
		req.file_info = fileInfo.getFileInfo();
		req.file_size = fileInfo.fileSize;
		req.thumbnail_image_url = fileInfo.thumbnail;

		sNetwork.sendWithTarget(req, getClass(), P2P_START_UPLOAD_FILE_ACK.class, fileInfo);
	}

	/**
	 * Clears the busy flag before checking success, so a failed request does not block later
	 * uploads. On success the extra data becomes a FileModel with status 2 and isInvalidate set,
	 * which makes invalidateList keep redrawing that row.
	 */
	private void responeStartUploadFile (P2P_START_UPLOAD_FILE_ACK res) {
		mIsUploadBusy = false;
		
		if (res.isSuccess()) {
			// 파라메터 확인
			FileInfoData fileInfo = (FileInfoData) res.getExtraData();

			if (fileInfo != null) {
				// DB 저장
				FileModel model = new FileModel();
				model.peerId = res.peer_id;
				model.roomId = mRoom.room_id;
				model.chatterId = mRoom.chatter_id;
				model.fileName = fileInfo.getFileKey();
				model.filePath = fileInfo.filePath;
				model.fileType = fileInfo.fileType;
				model.fileSize = fileInfo.fileSize;
				model.fileThumnail = fileInfo.thumbnail;
				model.status = 2;
				model.uploadTime = TimeUtils.getNow();
				model.isInvalidate = true;
				model.downloadPeerId = null;
				model.downloadSize = 0;
				if (sFilePeer.addDeployFile(model) == false) {
					// 후처리가 필요없음
				}

				// 채팅 리스트 갱신
				sMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
			}
		}
	}

	// 파일 전송 (다운로드)
	private void requestStartDownloadFile (FileData fileData) {
		// 마지막 파일 작업 세팅
		sUser.setFileLastAction(0);

		P2P_TRY_DOWNLOAD_FILE_REQ req = new P2P_TRY_DOWNLOAD_FILE_REQ();
		req.uploader_room_id = fileData.room_id;
		req.uploader_chatter_id = fileData.chatter_id;
		req.uploader_peer_id = fileData.peer_id;
		req.downloader_chatter_id = mRoom.chatter_id;
		req.file_name = fileData.file_name;

		sNetwork.sendWithTarget(req, getClass(), P2P_TRY_DOWNLOAD_FILE_ACK.class, fileData);
	}

	/**
	 * Clears the busy flag, then on success records a FileModel with status 12 that combines the
	 * uploader's data with the reply's peer_id as the download peer. Type and path come from the
	 * file_info the uploader sent.
	 */
	private void responeStartDownloadFile (P2P_TRY_DOWNLOAD_FILE_ACK res) {
		mIsDownloadBusy = false;
		
		if (res.isSuccess()) {
			// 파라메터 확인
			FileData fileData = (FileData) res.getExtraData();

			if (fileData != null) {
				FileInfoData fileInfo = new FileInfoData();
				fileInfo.setFileKey(fileData.file_name);
				fileInfo.setFileInfo(fileData.file_info);

				// DB 저장
				FileModel model = new FileModel();
				model.peerId = fileData.peer_id;
				model.roomId = fileData.room_id;
				model.chatterId = fileData.chatter_id;
				model.fileName = fileInfo.getFileKey();
				model.fileType = fileInfo.fileType;
				model.filePath = fileInfo.filePath;
				model.fileSize = fileData.file_size;
				model.fileThumnail = fileData.thumbnail_image_url;
				model.status = 12;
				model.downloadPeerId = res.peer_id;
				model.downloadSize = 0;
				model.isInvalidate = false;

				if (sFilePeer.addDownloadPeer(model, false) == false) {
					// 후처리가 필요없음
				}

				// 채팅 리스트 갱신
				sMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
			}
		}
	}

	// 이미지 업로드시 하트 비트에 사용
	private void requestHeartBeat (Object extraData) {
		// The heartbeat only carries extra data through a server round trip; the reply decides
		// when the picture upload starts.
		SS_HEART_BEAT_REQ req = new SS_HEART_BEAT_REQ();
		sNetwork.sendWithTarget(req, getClass(), SS_HEART_BEAT_ACK.class, extraData);
	}

	private void responseHeartBeat (SS_HEART_BEAT_ACK res) {
		// A heartbeat reply without extra data uploads nothing.
		ImageExtraData extraData = (ImageExtraData) res.getExtraData();
		if (extraData != null) {
			uploadPicture(extraData.picture, extraData.thumbnail);
		}
	}

	// ====================
	// 리스너
	// ====================
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick (View v) {
			switch (v.getId()) {
				case R.id.btn_input_gallery:
					doInputImage();
					break;
				case R.id.btn_input_camera:
					doInputCamera();
					break;
				case R.id.btn_back:
					doBack();
					break;
				case R.id.txt_title:
					doTitle();
					break;
				case R.id.btn_menu:
					doMenu();
					break;
				// The menu button also closes the colour picker, which doInputMenu leaves alone.
				case R.id.btn_input_menu:
					doInputMenu();
					hideColorPicker();
					break;
				case R.id.rl_input_color:
					doInputColor();
					break;
				case R.id.btn_input_send:
					sendMessage();
					break;
				case R.id.btn_input_video:
					doInputVideo();
					break;
				case R.id.btn_input_music:
					doInputMusic();
					break;
			}
		}
	};

	private ChatListAdapter.OnChatListListener mChatListListener = new ChatListAdapter.OnChatListListener() {

		@Override
		public void onItemClick () {
			hideAll();
		}

		@Override
		public void onImageItemClick (ChatData data, String picture) {

			if (mIsInputMenu) {
				doInputMenu();
			}

			ArrayList<String> mImageList = new ArrayList<String>();
			mImageList.add(picture);

			Intent i = new Intent(getBaseContext(), CommonImageViewActivity.class);
			i.putExtra("useSave", false);
			i.putExtra("imageList", mImageList);
			i.putExtra("selectIndex", 0);
			start(i);

		}

		// Retries with the stored PictureModel, so the row keeps its msg_index and sub_index and
		// no new chat row is made; the callbacks match uploadPicture's.
		@Override
		public void onImageRetryClick (ChatData data) {
			final PictureDAO pictureDAO = sDb.getPictureDAO();
			final PictureModel model = pictureDAO.get(mRoom.room_id, data.msg_index, data.sub_index);

			if (model != null) {
				int uploadType = mIsGroup ? 2 : 1;

				sNetwork.uploadPicture(uploadType, model, new PictureClient.OnPictureClientListener() {

					@Override
					public void onError (PictureModel model, String error) {
						Debug.d(TAG, "onError = " + error);

						model.status = 3;
						pictureDAO.update(model);
						lst_message.invalidateViews();
					}

					@Override
					public void onProgress (PictureModel model) {

						Debug.d(TAG, "onProgress = " + model.percent);

						model.status = 1;
						pictureDAO.update(model);
						lst_message.invalidateViews();
					}

					@Override
					public void onCompleted (PictureModel model) {

						model.status = 2;
						model.percent = 100;
						pictureDAO.update(model);
						lst_message.invalidateViews();

						// 대화 보내기
						sendPicture(model);
					}
				});
			}
		}

		@Override
		public void onTextItemClick (ChatData data) {

			hideAll();

		}

		@Override
		public void onTextItemLongClick (ChatData data) {
			String message = getString(R.string.chat_room_delete_text);
			CommonDialog dialog = new CommonDialog(ChatsRoomActivity.this);
			dialog.setMessage(message);
			dialog.setDefaultButtonText();
			dialog.setOnDialogListener(new OnDialogListener() {

				@Override
				public void onClick (int which) {
					// Button 1 confirms; the row is deleted through ChatDAO only and no request
					// goes to the server.
					switch (which) {
						case 1:
							ChatDAO dao = sDb.getChatDAO();
							dao.deleteMessage(data.msg.room_id, data.msg_index, data.sub_index);
							refresh();
							break;
					}
				}
			});
			dialog.show();
		}
		
		@Override
		public void onFileUploadItemClick (ChatData data, FileData fileData) {
			Intent i = new Intent(getBaseContext(), ChatsFileInfoActivity.class);
			i.putExtra("isPopup", true);
			startActivity(i);
		}

		@Override
		public void onFileDownloadClick (ChatData data, FileData fileData) {
			// 중복되는 파일 이름이거나 다운로드중일때 다운로드 액션 방지
			if (mIsDownloadBusy) {
				return;
			}
			
			if (sFilePeer.isExistFileFromDB(fileData.file_name, false)) {
				return;
			}

			if (resolveDownloadFile(fileData) == null) {
				return;
			}
			
			mIsDownloadBusy = true;
			
			// 서버에 요청
			requestStartDownloadFile(fileData);
		}

		@Override
		public void onFileDownloadCancelClick (ChatData data, FileData fileData) {
			String message = getString(R.string.chat_file_dialog_download_cancel);
			CommonDialog dialog = new CommonDialog(ChatsRoomActivity.this);
			dialog.setMessage(message);
			dialog.setDefaultButtonText();
			dialog.setOnDialogListener(new OnDialogListener() {

				@Override
				public void onClick (int which) {
					switch (which) {
						case 1:
							sFilePeer.cancelDownloadFile(fileData.file_name, fileData.peer_id, true);
							lst_message.invalidateViews();
							break;
					}
				}
			});
			dialog.show();
		}

		@Override
		public void onFileDownloadPauseClick (ChatData data, FileData fileData) {
			sFilePeer.pauseDownload(fileData.file_name, fileData.peer_id);
			lst_message.invalidateViews();
		}
		
		@Override
		public void onFileDownloadResumeClick (ChatData data, FileData fileData) {
			sFilePeer.resumeDownload(fileData.file_name, fileData.peer_id);
			lst_message.invalidateViews();
		}

		@Override
		public void onFilePlayClick (ChatData data, FileData fileData) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				File file = resolveDownloadFile(fileData);
				if (file == null) {
					return;
				}
				Uri uri = Uri.fromFile(file);
				String url = uri.toString();
				// The MIME type comes from the file extension in the URI, so ".mp3" gives
				// "audio/mpeg"; an unknown extension leaves the type null. Failures such as no app
				// for the intent are only logged.
				String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
				i.setDataAndType(uri, newMimeType);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPushItemClick (ChatData data, JSONObject pushJson) {
			if (pushJson != null) {

				JSONObject dataJson = null;
				try {
					// A push without "push_data" is logged and ignored; otherwise that object is
					// sent to MainActivity.
					dataJson = pushJson.getJSONObject("push_data");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (dataJson != null) {
					sMessage.send(MessageType.MAIN_PROCESS_PUSH, dataJson, MainActivity.class);
				}
			}
		}
	};

	// 다운로드 폴더 안의 파일 경로 (폴더 밖이면 null)
	private static File resolveDownloadFile (FileData fileData) {
		try {
			File dir = FilePeer.getDownloadDirectory(fileData.getFileType());
			File file = new File(dir, fileData.file_name);
			// A null directory falls back to the canonical path of the working directory.
			String base = (dir == null ? new File("") : dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base) ? file : null;
		} catch (Exception e) {
			return null;
		}
	}

	private GalleryPopup.OnGalleryPopupListener mGalleryPopupListener = new GalleryPopup.OnGalleryPopupListener() {

		@Override
		public void onImageItemClick (String picture) {
			hideFileGuide();

			File picutreFile = new File(picture);
			// Pictures that no longer exist on disk are skipped without a message.
			if (picutreFile != null && picutreFile.exists()) {
				prepareUploadPicture(picture, picture);
			}
		}

		@Override
		public void onFriendNotiSettingItemClick (int position, boolean checked) {

		}

		@Override
		public void onVideoItemClick (String filePath, Bitmap thumbnail) {
			hideFileGuide();
			// The gallery's thumbnail may be null, in which case uploadFile tries to build one for
			// the type.
			uploadFile(filePath, thumbnail, "video");
		}
		
		@Override
		public void onMusicItemClick (String filePath, Bitmap thumbnail) {
			hideFileGuide();
			uploadFile(filePath, thumbnail, "music");
		}
	};

	private ColorPickerView.OnColorPickerListener mColorPickerListener = new ColorPickerView.OnColorPickerListener() {

		@Override
		public void onColorItemClick (String color) {

			// Only pure white gets a border width of 1; every other colour resets it to 0 before
			// the swatch is tinted.
			if (Color.parseColor(color) == Color.WHITE) {
				img_input_color.setBorderWidth(1);
			} else {
				img_input_color.setBorderWidth(0);
			}

			img_input_color.setColorFilter(Color.parseColor(color));
		}
	};

	// ====================
	// 수신 메시지 리스너
	// ====================
	@Override
	public void onMessageReceive (MessageData message) {
		super.onMessageReceive(message);
		if (message.type == MessageType.CHAT_ROOM_STATUS_UPDATE) {
			// 상태값 변경 체크
			onUpdateRoomStatus();
		} else if (message.type == MessageType.CHAT_ROOM_HISTORY_UPDATE) {
			// 대화내용 업데이트
			onUpdateHistory();
		} else if (message.type == MessageType.FILE_LIST_INVALIDATE) {
			// 리스트 갱신
			lst_message.invalidateViews();
		} else if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;
			if (res instanceof SC_STAY_CHAT_ROOM_ACK) {
				// 스테이 지키기
				responseStayChatRoom((SC_STAY_CHAT_ROOM_ACK) res);
			} else if (res instanceof SC_LOAD_CHAT_HISTORY_ACK) {
				// 리스트 가져오고 출력
				responseChatHistory((SC_LOAD_CHAT_HISTORY_ACK) res);
			} else if (res instanceof SC_SAY_CHAT_ROOM_ACK) {
				// 메시지 보냄 100% 브로드 캐스트 되기 때문에 바로 출력안함
				responseSayChatRoom((SC_SAY_CHAT_ROOM_ACK) res);
			} else if (res instanceof SC_NEW_CHAT_MSG_NOTI) {
				// 메시지 수신 이후 같이 출력
				notificationNewChatMessge((SC_NEW_CHAT_MSG_NOTI) res);
			} else if (res instanceof P2P_START_UPLOAD_FILE_ACK) {
				responeStartUploadFile((P2P_START_UPLOAD_FILE_ACK) res);
			} else if (res instanceof P2P_TRY_DOWNLOAD_FILE_ACK) {
				responeStartDownloadFile((P2P_TRY_DOWNLOAD_FILE_ACK) res);
			} else if (res instanceof SS_HEART_BEAT_ACK) {
				responseHeartBeat((SS_HEART_BEAT_ACK) res);
			}
		}
	}
}
