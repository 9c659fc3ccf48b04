/*
 * Shows one advice board post with its paged replies, and lets the user reply, cheer, like
 * replies, mute, hide, report, share the post, and open chats tied to it. At launch it takes a uid
 * extra and a list row handed over through sData, draws that row at once, then load(true) sends a
 * get request. The get ack redraws the header and asks for the first reply page, whose ack is
 * parsed on a worker by ReplyListTask and merged into mItemList. mIsBusy guards that chain: load
 * sets it, and it is cleared when the reply task finishes, the get fails, load(false) finds the
 * last page, or the network resets. Server acks arrive through onMessageReceive, which passes each
 * type to its own response method.
 */
package com.calnotro.mobile.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kakao.kakaolink.AppActionBuilder;
import com.kakao.kakaolink.AppActionInfoBuilder;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;
import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.AdviceMuteData;
import com.calnotro.mobile.common.message.args.AdviceReplyResult;
import com.calnotro.mobile.common.task.BaseForegroundTask;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.FacebookHelper;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.common.utils.WeiboHelper;
import com.calnotro.mobile.db.dao.AdviceInfoDAO;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.AdviceInfoModel;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.message.BBS_ACTION_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_ACTION_REQ;
import com.calnotro.mobile.nets.tcp.message.BBS_BLOCK_REPLIER_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_BLOCK_REPLIER_REQ;
import com.calnotro.mobile.nets.tcp.message.BBS_GET_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_GET_REQ;
import com.calnotro.mobile.nets.tcp.message.BBS_LIST_REPLY_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_LIST_REPLY_REQ;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_REPLY_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_REPLY_NOTI;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_REPLY_REQ;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_ENTER_CHAT_ROOM_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_ENTER_CHAT_ROOM_REQ;
import com.calnotro.mobile.ui.adapter.AdviceReplyAdapter;
import com.calnotro.mobile.ui.data.AdviceImageData;
import com.calnotro.mobile.ui.data.AdviceListItemData;
import com.calnotro.mobile.ui.data.AdviceReplyItemData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.CommonShareDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;
import com.calnotro.mobile.ui.view.AdviceView;
import com.calnotro.mobile.ui.view.ChatsView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceDetailActivity extends BaseYoutubeActivity {
	/**
	 * Request code for the report screen; onActivityResult has no case for it, so its result only
	 * goes on to the Facebook lifecycle helper, when that helper exists.
	 */
	private static final int REQUEST_ADVICE_REPORT = 1;
	/**
	 * Request code for the full-screen image viewer; its result carries selectIndex back so the
	 * header pager can show the same image.
	 */
	private static final int REQUEST_ADVICE_IMAGE_VIEW = 2;

	/**
	 * Static, so it outlives this instance. It holds the list row handed over in onCreate, is
	 * drawn before the server answers, seeds mDetailData through getDetailData, and gets fresh
	 * cheer and reply counts copied back in onDestroy.
	 */
	private static AdviceListItemData sListItem;

	/**
	 * Created only when sData.isChina() is false; every lifecycle forward checks it for null.
	 */
	private UiLifecycleHelper mUiHelper;
	/**
	 * Created only when sData.isChina() is true; otherwise it stays null, so shareWeibo returns
	 * early and onNewIntent forwards nothing.
	 */
	private WeiboHelper mWeibo;

	private PullToRefreshListView mListView;
	private List<AdviceReplyItemData> mItemList;
	private AdviceReplyAdapter mAdapter;
	private View mListHeaderView;
	private View mListFooterView;
	/**
	 * True once a reply page has come back marked last; load(false) then only clears mIsBusy and
	 * sends nothing.
	 */
	private boolean mIsLast;

	/**
	 * Shown only on the user's own post; its selected state, flipped by toggleReplyIcon, picks an
	 * anonymous reply in doSend.
	 */
	ImageView img_reply_icon;
	EditText edt_reply_message;
	ImageButton btn_reply_send;

	Button btn_done;
	/**
	 * Set from is_my_post in updateDetailView; it decides the modify button, the reply icon, the
	 * anonymity choice and which menu items appear.
	 */
	private boolean mIsMyPost;
	/**
	 * Set by the isReply extra, after a reply is posted, or by a new-reply notice. While true, a
	 * reload keeps the loaded rows, loadReply sends end 0 instead of a page bound, and
	 * ReplyListTask hides loading and jumps to the bottom, then resets it.
	 */
	private boolean mIsReplyWrote;

	private String mId;
	/**
	 * True while the reply guide may still appear: set when the stored isAdviceReplyCuide flag is
	 * false, cleared once the guide is dismissed.
	 */
	private boolean mIsReplyGuide;
	/**
	 * The post as last received from the server; until the first get ack, getDetailData fills it
	 * with sListItem.
	 */
	private AdviceListItemData mDetailData;

	/**
	 * Next reply number to ask for: 1 on a fresh load, then one past the highest reply_no merged
	 * by ReplyListTask.
	 */
	private int mReplyIndex;
	/**
	 * Recomputed on every scroll: true when the list is shown and its last row is visible.
	 */
	private boolean mIsBottom;
	private boolean mIsBusy;
	private ImageView mMoreView;
	private FacebookHelper mFacebook;
	/**
	 * reply_no of the last accepted new-reply notice, so a repeat of the same notice is dropped.
	 */
	private int mLastNotificationNumber;

	/**
	 * Kept current by the player's fullscreen listener, so Back leaves fullscreen before closing
	 * the screen.
	 */
	private boolean mIsYoutubeFullscreen;
	View rl_youtube;
	YouTubePlayer mYoutubePlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When mIsRestart is set, none of the setup below runs, so the views and fields stay
		// unset.
		if (mIsRestart) return;

		setContentView(R.layout.activity_advice_detail);

		Bundle extras = getIntent().getExtras();
		// Without a uid extra there is nothing to load, so the screen closes at once.
		if (extras != null && extras.containsKey("uid")) {
			mId = extras.getString("uid");
			boolean isReply = extras.getBoolean("isReply", false);
			if (isReply) {
				mIsReplyWrote = true;
			}

			// The list row handed over under this key; if it is null, updateDetailView returns at
			// once and the header stays empty until the get ack arrives.
			AdviceListItemData item = (AdviceListItemData)sData.popSharedObject("adviceListItemData");
			sListItem = item;

			// Marks this post as the open board; onDestroy sets it back to null.
			sData.setCurrentBoardId(mId);
			// Order matters: updateDetailView below needs btn_done from initCommonView, the header
			// view from initListView and the reply icon from initEditView.
			initCommonView();
			initListView();
			initEditView();
			initGuideView();
			initYoutubeView();

			if (sData.isChina()) {
				initWeibo(savedInstanceState);
			} else {
				initFacebook(savedInstanceState);
			}

			updateDetailView(sListItem);
			// Posted to the root view, so the first load runs on a later pass of the main loop,
			// after onCreate has returned and the views above are set up.
			mRootView.post(new Runnable() {
				@Override
				public void run() {
					load(true);
				}
			});
		} else {
			this.doBack();
		}
	}

	private void initCommonView() {
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		TextView txt_title = (TextView)findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.board_detail_title));

		btn_done = (Button)findViewById(R.id.btn_header_right);
		btn_done.setText(getString(R.string.board_detail_button_modify));
		btn_done.setOnClickListener(mClickListener);
		// Stays hidden until updateDetailView finds the post belongs to the user.
		btn_done.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds the reply list with the post as a header row and a spinner footer; pulling down
	 * reloads everything, and reaching the last row asks for the next page.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void initListView() {
		mItemList = new ArrayList<AdviceReplyItemData>();
		mAdapter = new AdviceReplyAdapter(getBaseContext(), mItemList);
		mAdapter.setListener(mAdviceReplyAdapterListener);

		mListView = (PullToRefreshListView)findViewById(R.id.listview);
		ILoadingLayout loadingLayout = mListView.getLoadingLayoutProxy();
		Drawable loadingDrawable = getResources().getDrawable(R.drawable.common_list_loading);
		loadingLayout.setLoadingDrawable(loadingDrawable);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			mListView.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				// The pull spinner is closed on a later pass right away; the reload shows the
				// screen's own loading view through loadDetail instead.
				mListView.post(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				});
				load(true);
			}
		});
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Does nothing while a load is running or after the last page, because load(false)
				// checks mIsBusy and mIsLast.
				load(false);
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				if (!view.isShown()) {
					mIsBottom = false;
				} else {
					// Example: first visible 10 and 10 rows visible of 20 gives 20 >= 20, so
					// bottom; an empty list never counts as bottom.
					if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0) {
						mIsBottom = true;
					} else {
						mIsBottom = false;
					}
				}
			}
		});

		// Header
		mListHeaderView = getLayoutInflater().inflate(R.layout.view_advice_detail, null);
		// Header views are added before setAdapter, which ListView requires on older platform
		// levels.
		mListView.getRefreshableView().addHeaderView(mListHeaderView);

		// Footer
		mListFooterView = getLayoutInflater().inflate(R.layout.view_advice_list_footer, null);
		mMoreView = (ImageView)mListFooterView.findViewById(R.id.img_loading);
		// The rotate animation is set once here; ReplyListTask only toggles the footer's
		// visibility.
		mMoreView.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.anim_rotate));
		mMoreView.setVisibility(View.GONE);
		mListView.getRefreshableView().addFooterView(mListFooterView);

		mListView.setAdapter(mAdapter);
	}

	private void initEditView() {
		img_reply_icon = (ImageView)findViewById(R.id.img_reply_icon);
		edt_reply_message = (EditText)findViewById(R.id.edt_reply_message);
		btn_reply_send = (ImageButton)findViewById(R.id.btn_reply_send);

		img_reply_icon.setOnClickListener(mClickListener);
		img_reply_icon.setVisibility(View.GONE);

		edt_reply_message.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When a change pushes the text past max, it is cut to max characters and the
				// caret moved to the end. setText runs this watcher again, which then finds length
				// equal to max and only updates the button.
				int max = Constants.ADVICE_REPLY_MAX_LENHTH;
				int length = s.length();
				if (length > max) {
					ToastUtils.showToast(getString(R.string.board_write_error4));

					String text = s.subSequence(0, max).toString();
					edt_reply_message.setText(text);
					edt_reply_message.setSelection(max, max);
				}

				String message = edt_reply_message.getText().toString();
				// Whitespace-only text keeps the send button disabled, matching the check in
				// doSend.
				if (TextUtils.isEmpty(message.trim())) {
					btn_reply_send.setEnabled(false);
				} else {
					btn_reply_send.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Disabled at start because the field begins empty and no text change has fired yet.
		btn_reply_send.setEnabled(false);
		btn_reply_send.setOnClickListener(mClickListener);
	}

	private void initGuideView() {
		// The guide is armed only while the stored flag is false, and the view is hidden now;
		// updateDetailView shows it later on the user's own post once it has replies.
		if (sUser.isAdviceReplyCuide() == false) {
			mIsReplyGuide = true;
		}
		hideReplyGuide(false);
	}

	private void initYoutubeView() {
		rl_youtube = findViewById(R.id.rl_youtube);
		// Hidden until updateYoutubeView finds video ids in the post text.
		rl_youtube.setVisibility(View.GONE);

		// Outside the sData.isChina() case the player view is initialized with this activity as
		// listener; otherwise mYoutubePlayer stays null and updateYoutubeView returns early.
		if (!sData.isChina()) {
			YouTubePlayerView youtube_view = (YouTubePlayerView) findViewById(R.id.youtube_view);
			// An initialization failure is only logged; the video area then stays hidden.
			try {
				youtube_view.initialize(getYouTubeKey(), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initFacebook(Bundle savedInstanceState) {
		// The helper takes the saved state here; the resume, pause, save, result and destroy
		// overrides below forward to it.
		mUiHelper = new UiLifecycleHelper(this, null);
		mUiHelper.onCreate(savedInstanceState);
	}

	private void initWeibo(Bundle savedInstanceState) {
		mWeibo = WeiboHelper.getInstance(this);
		mWeibo.onCreate(savedInstanceState, getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mUiHelper != null) {
			mUiHelper.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mUiHelper != null) {
			mUiHelper.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mUiHelper != null) {
			mUiHelper.onPause();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mWeibo != null) {
			mWeibo.onNewIntent(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the image viewer result is handled here; every result is then passed to the
		// Facebook helper so a pending share dialog can complete.
		switch (requestCode) {
			case REQUEST_ADVICE_IMAGE_VIEW: {
				onImageViewChanged(resultCode == RESULT_CANCELED, data);
				break;
			}
		}

		if (mUiHelper != null) {
			mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
				@Override
				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					Debug.e(TAG, String.format("Error: %s", error.toString()));
				}

				@Override
				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					Debug.d(TAG, "Success!");
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// In fullscreen, Back only leaves fullscreen; otherwise it closes the screen.
		if (mYoutubePlayer != null && mIsYoutubeFullscreen) {
			mYoutubePlayer.setFullscreen(false);
		} else {
			super.onBackPressed();
		}
	}

	private void onImageViewChanged(boolean isCancel, Intent data) {
		if (!isCancel) {
			final ViewPager vp_image = (ViewPager)mListHeaderView.findViewById(R.id.vp_image);
			if (data != null) {
				// selectIndex is the page the viewer ended on; setting it on a later pass with no
				// animation moves the header pager to the same image.
				final int selectIndex = data.getExtras().getInt("selectIndex");

				try {
					vp_image.post(new Runnable() {
						@Override
						public void run() {
							vp_image.setCurrentItem(selectIndex, false);
						}
					});
				} catch (Exception e) {}
			}
		}
	}

	@Override
	protected void onKeyboardChange(boolean isVisible) {
		super.onKeyboardChange(isVisible);

		// Swaps the reply hint as the soft keyboard opens and closes.
		if (isVisible) {
			edt_reply_message.setHint(R.string.board_detail_reply_hint_focus);
		} else {
			edt_reply_message.setHint(R.string.board_detail_reply_hint);
		}
	}

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return (YouTubePlayerView)findViewById(R.id.youtube_view);
	}

	@Override
	protected String getYouTubeKey() {
		return getString(R.string.google_key);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// Keeps only a first, non-restored player. updateYoutubeView also runs after every header
		// redraw and returns early until this is set.
		if (!wasRestored && mYoutubePlayer == null) {
			mYoutubePlayer = player;
			updateYoutubeView();
		}
	}

	/**
	 * Cues every video linked in the post text. Both the player callback and header redraws call
	 * it, and it needs both a player and post data.
	 */
	private synchronized void updateYoutubeView() {
		if (mYoutubePlayer == null) return;
		AdviceListItemData data = getDetailData();
		if (data == null) return;

		// A body that is not JSON, or lacks a text key, leaves bodyText empty and so finds no
		// videos.
		String bodyText = "";
		if (!TextUtils.isEmpty(data.body)) {
			try {
				JSONObject json = new JSONObject(data.body);
				bodyText = json.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
		Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher matcher = compiledPattern.matcher(bodyText);
		List<String> videoIds = new ArrayList<String>();

		while (matcher.find()) {
			String videoId = matcher.group(1);
			videoIds.add(videoId);
		}

		// The player panel appears only when at least one id was found; the fullscreen listener
		// keeps mIsYoutubeFullscreen current for onBackPressed.
		if (videoIds.size() > 0) {
			rl_youtube.setVisibility(View.VISIBLE);
			mYoutubePlayer.cueVideos(videoIds);
			mYoutubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
				@Override
				public void onFullscreen(boolean isFullscreen) {
					mIsYoutubeFullscreen = isFullscreen;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		sData.setCurrentBoardId(null);

		// Copies the fresh cheer and reply counts back into the shared list row and tells list
		// screens to redraw, so the list shows current numbers after this screen closes.
		if (sListItem != null && mDetailData != null) {
			sListItem.cheer_up_count = mDetailData.cheer_up_count;
			sListItem.reply_count = mDetailData.reply_count;

			sMessage.postAll(MessageType.ADVICE_LIST_INVALIDATE);
		}

		if (mUiHelper != null) {
			mUiHelper.onDestroy();
		}

		super.onDestroy();
	}

	/**
	 * Button events
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves the title bar, the post header and the reply bar; unknown ids
			// are ignored.
			switch (v.getId()) {
				case R.id.btn_header_left:
					doBack();
					break;

				case R.id.btn_share:
					doShare();
					break;

				case R.id.btn_header_right:
					doModify();
					break;

				case R.id.btn_detail_more:
					doMore();
					break;

				case R.id.btn_detail_say:
					doDetailSay();
					break;

				case R.id.btn_detail_like:
					doCheerUp();
					break;

				case R.id.img_reply_icon:
					toggleReplyIcon();
					break;

				case R.id.btn_reply_send:
					doSend();
					break;

				default:
					break;
			}
		}
	};

	private void doBack() {
		finish();
	}

	/**
	 * Prefers the server copy; before the first get ack it stores and returns sListItem, which
	 * responseGetBbs later replaces with a new object.
	 */
	private AdviceListItemData getDetailData() {
		if (mDetailData == null) {
			mDetailData = sListItem;
		}
		return mDetailData;
	}

	private void doModify() {
		AdviceListItemData data = getDetailData();
		if (data == null) return;

		Intent i = new Intent(getBaseContext(), AdviceWriteActivity.class);
		// The whole item goes as an extra, so AdviceListItemData must be Serializable or
		// Parcelable for putExtra to take it.
		i.putExtra("modifyItem", data);
		startActivity(i);
	}

	private void doSend() {
		// Ignored while a load chain is running.
		if (mIsBusy) return;

		String message = edt_reply_message.getText().toString();
		// Whitespace only: the field is emptied, an error toast shown and nothing sent.
		if (TextUtils.isEmpty(message.trim())) {
			edt_reply_message.setText("");

			String toastText = getString(R.string.board_write_error1);
			ToastUtils.showToast(toastText);
			return;
		}

		ResourceTypeHelper helper = ResourceTypeHelper.getInstance();
		// A non-null result is a blocked word found in the message; it is named in the toast and
		// the send stops.
		String blockWord = helper.getBlockWord(message);
		if (blockWord != null) {
			String toastText = getString(R.string.board_write_error2, blockWord);
			ToastUtils.showToast(toastText);
			return;
		}

		// The reply body is a JSON object with a text key, the same shape updateDetailView reads
		// from posts.
		JSONObject body = new JSONObject();
		try {
			body.put("text", message);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		this.edt_reply_message.setText("");

		// Anonymity counts only on the user's own post, the only case where the icon toggle is
		// visible.
		boolean isAnonymity = false;
		if (mIsMyPost) {
			isAnonymity = this.img_reply_icon.isSelected();
		}

		requestPostReply(body.toString(), isAnonymity);
	}

	private void doCheerUp() {
		// Cheer-up on the post itself, with no extra data; responseActionBbs takes the new count
		// from the ack.
		BBS_ACTION_REQ req = new BBS_ACTION_REQ();
		req.action = "cheer_up";
		req.id = mId;
		AdviceListItemData data = getDetailData();
		if (data == null) return;
		req.temp_id = data.temp_id;
		requestActionBbs(req, null);
	}

	private void doLike(final AdviceReplyItemData item) {
		// The reply item rides along as extra data so responseActionBbs can update that item's
		// like_count in place.
		BBS_ACTION_REQ req = new BBS_ACTION_REQ();
		req.action = "like";
		req.id = item.post_id;
		req.reply_id = item.uid;
		req.temp_id = item.temp_id;
		requestActionBbs(req, item);
	}

	private void doMore() {
		AdviceListItemData data = getDetailData();
		if (data == null) return;

		// itemList holds labels and whichList the action code at the same index, so a dialog
		// position maps to a fixed action however many items were left out. Example: another
		// user's ordinary post gives codes [0, 1, 2]; any post with notice_type not 0 gives only
		// [0].
		final List<String> itemList = new ArrayList<String>();
		final List<Integer> whichList = new ArrayList<Integer>();

		boolean isMute = false;
		// When bit 2 of status is set the first item shows the alarm-on label and calls
		// doMute(false); otherwise it shows the alarm-off label and calls doMute(true).
		if ((data.status & 2) == 2) {
			isMute = true;
		}

		String alarmText;
		if (isMute) {
			alarmText = getString(R.string.board_detail_alarm_on);
		} else {
			alarmText = getString(R.string.board_detail_alarm_off);
		}
		itemList.add(alarmText);
		whichList.add(0);
		final boolean isMuteFinal = isMute;

		if (data.notice_type == 0) {
			itemList.add(getString(R.string.board_detail_hide));
			whichList.add(1);
		}

		if (data.notice_type == 0 && !mIsMyPost) {
			itemList.add(getString(R.string.board_detail_report));
			whichList.add(2);
		}

		CharSequence[] items = itemList.toArray(new String[0]);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(null);
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (whichList.get(which)) {
					case 0:
						doMute(!isMuteFinal);
						break;
					case 1:
						doHide();
						break;
					case 2:
						doReport();
						break;
				}
			}
		});
		alert.show();
	}

	private void doMute(boolean isMute) {
		AdviceListItemData data = getDetailData();
		if (data != null && !TextUtils.isEmpty(data.uid)) {
			final AdviceMuteData muteData = new AdviceMuteData(data, isMute);

			// Turning mute on needs confirmation, and button 1 of the dialog sends the change;
			// turning it off sends at once. In both cases the change goes to AdviceView as a
			// message.
			if (isMute) {
				String message = getString(R.string.board_detail_alarm_text);
				CommonDialog dialog = new CommonDialog(this);
				dialog.setMessage(message);
				dialog.setDefaultButtonText();
				dialog.setOnDialogListener(new OnDialogListener() {
					@Override
					public void onClick(int buttonResId) {
						switch (buttonResId) {
							case 1:
								sMessage.send(MessageType.ADVICE_ARTICLE_MUTE_CHANGE, muteData, AdviceView.class);
								break;
						}
					}
				});
				dialog.show();
			} else {
				sMessage.send(MessageType.ADVICE_ARTICLE_MUTE_CHANGE, muteData, AdviceView.class);
			}
		}
	}

	private void doShare() {
		AdviceListItemData data = getDetailData();
		if (data != null) {
			CommonShareDialog dialog = new CommonShareDialog(this);
			dialog.setOnDialogListener(new OnDialogListener() {
				@Override
				public void onClick(int buttonResId) {
					// Buttons 1 to 3 map to Facebook, Weibo and the system share sheet; shareWeibo
					// returns at once when no Weibo helper was created.
					switch (buttonResId) {
						case 1: shareFacebook(); break;
						case 2: shareWeibo(); break;
						case 3: shareOthers(); break;
					}
				}
			});
			dialog.show();
		}
	}

	private void doHide() {
		final AdviceListItemData data = getDetailData();
		if (data != null && !TextUtils.isEmpty(data.uid)) {
			// This screen finishes right away, while the hide message to AdviceView is posted
			// after the activity animation time.
			final int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					sMessage.send(MessageType.ADVICE_ARTICLE_HIDE_CLICK, data.uid, AdviceView.class);
				}
			}, delay);
			this.doBack();
		}
	}

	private void doReport() {
		AdviceListItemData data = getDetailData();
		if (data != null) {
			Intent i = new Intent(this.getBaseContext(), AdviceReportActivity.class);
			i.putExtra("id", data.uid);
			i.putExtra("temp_id", data.temp_id);
			// The report screen gets the post uid and temp_id; its result returns under
			// REQUEST_ADVICE_REPORT.
			startActivityForResult(i, REQUEST_ADVICE_REPORT);
		}
	}

	private void doDetailSay() {
		AdviceListItemData data = getDetailData();
		if (data == null) return;

		final List<String> itemList = new ArrayList<String>();
		final List<Integer> whichList = new ArrayList<Integer>();

		// Owner: toggle chat denial, labelled by bit 1 of status, plus enter the group chat when
		// bit 4 is set, else create one. Others: direct chat only when bit 1 is clear, and enter
		// the group chat when bit 4 is set. Example: another user's post with status 5 offers only
		// entering; with status 1 updateDetailView hides the button.
		if (mIsMyPost) {
			if ((data.status & 1) == 1) {
				itemList.add(getString(R.string.board_detail_chat_on));
			} else {
				itemList.add(getString(R.string.board_detail_chat_off));
			}

			whichList.add(0);

			if ((data.status & 4) == 4) {
				itemList.add(getString(R.string.board_detail_enter_groupchat));
				whichList.add(1);
			} else {
				itemList.add(getString(R.string.board_detail_create_groupchat));
				whichList.add(2);
			}
		} else {
			if ((data.status & 1) != 1) {
				itemList.add(getString(R.string.board_detail_say_chat));
				whichList.add(3);
			}

			if ((data.status & 4) == 4) {
				itemList.add(getString(R.string.board_detail_enter_groupchat));
				whichList.add(1);
			}
		}

		CharSequence[] items = itemList.toArray(new String[0]);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(null);
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (whichList.get(which)) {
					case 0:
						doDenyChat();
						break;
					case 1:
						doEnterCroupChat();
						break;
					case 2:
						doCreateGroupChat();
						break;
					case 3:
						doSay();
						break;
				}
			}
		});
		alert.show();
	}

	private void doDenyChat() {
		// responseActionBbs reads deny_chat from the ack and sets or clears bit 1 of status to
		// match.
		BBS_ACTION_REQ req = new BBS_ACTION_REQ();
		req.action = "deny_chat";
		req.id = mId;
		req.temp_id = mDetailData.temp_id;
		requestActionBbs(req, null);
	}

	private void doEnterCroupChat() {
		AdviceListItemData data = getDetailData();
		if (data != null) {
			// With a local room stored under the post uid, it joins that room in ChatsView and,
			// after the animation delay, moves MainActivity to page 1; with none, it asks the
			// server to enter the room whose id is the post uid.
			RoomDAO roomDAO = sDb.getRoomDAO();
			RoomModel model = roomDAO.get(data.uid);
			if (model != null) {
				sStack.finishAll(1);
				sMessage.send(MessageType.CHAT_ROOM_JOIN, model.roomId, ChatsView.class);

				final int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
				mRootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						sMessage.post(MessageType.MAIN_MOVE_PAGE, Integer.valueOf(1), MainActivity.class);
					}
				}, delay);
			} else {
				requestEnterChatRoom(data.uid);
			}
		}
	}

	private void doCreateGroupChat() {
		AdviceListItemData data = getDetailData();
		if (data != null) {
			requestCreateAnonyGroupChatRoom(data.uid);
		}
	}

	private void doSay() {
		AdviceListItemData data = getDetailData();
		if (data == null) return;

		ResourceTypeHelper helper = ResourceTypeHelper.getInstance();
		// The profile reads as sex label, age, job label, for example "F, 27, Student"; it and
		// temp_id go to the message writer with isReply false.
		String job = helper.getProfileType(data.occupation);
		String sex = helper.getProfileType(data.sex);
		String age = String.valueOf(data.age);
		String profile = String.format("%s, %s, %s", sex, age, job);

		Intent i = new Intent(this.getBaseContext(), ContactsWriteActivity.class);
		i.putExtra("isBoard", true);
		i.putExtra("boardId", data.temp_id);
		i.putExtra("boardProfile", profile);
		i.putExtra("isReply", false);
		startActivity(i);
	}

	private void doReplyMore(final AdviceReplyItemData data) {
		// A long press on the user's own reply opens nothing.
		boolean isMyReply = data.is_my_reply == 1 ? true : false;
		if (isMyReply == true) return;

		final List<String> itemList = new ArrayList<String>();
		final List<Integer> whichList = new ArrayList<Integer>();

		itemList.add(getString(R.string.board_detail_button_chat));
		whichList.add(0);

		// Block is offered only on the user's own post and only for a reply with status 0;
		// responseBlockReplier sets status to 1, so it is not offered twice.
		if (mIsMyPost && data.status == 0) {
			itemList.add(getString(R.string.board_detail_block));
			whichList.add(1);
		}

		itemList.add(getString(R.string.board_detail_report));
		whichList.add(2);

		CharSequence[] items = itemList.toArray(new String[0]);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(null);
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (whichList.get(which)) {
					case 0:
						doSayReplier(data);
						break;
					case 1:
						doBlockReplier(data);
						break;
					case 2:
						doReportReply(data);
						break;
				}
			}
		});
		alert.show();

		// Opening this menu counts as seeing the guide, so it is hidden and not armed again in
		// this instance.
		hideReplyGuide(true);
	}

	private void doSayReplier(AdviceReplyItemData data) {
		if (data == null) return;

		ResourceTypeHelper helper = ResourceTypeHelper.getInstance();
		String job = helper.getProfileType(data.occupation);
		String sex = helper.getProfileType(data.sex);
		String age = String.valueOf(data.age);
		// Same profile string as doSay, but built from the reply's author and sent with isReply
		// true.
		String profile = String.format("%s, %s, %s", sex, age, job);

		Intent i = new Intent(this.getBaseContext(), ContactsWriteActivity.class);
		i.putExtra("isBoard", true);
		i.putExtra("boardId", data.temp_id);
		i.putExtra("boardProfile", profile);
		i.putExtra("isReply", true);
		startActivity(i);
	}

	private void doBlockReplier(final AdviceReplyItemData data) {
		if (data == null) return;

		String message = getString(R.string.board_detail_block_text);

		// Blocking needs confirmation; only button 1 sends the block request.
		CommonDialog dialog = new CommonDialog(this);
		dialog.setMessage(message);
		dialog.setDefaultButtonText();
		dialog.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onClick(int buttonResId) {
				switch (buttonResId) {
					case 1:
						requestBlockReplier(data);
						break;
				}
			}
		});
		dialog.show();
	}

	private void doReportReply(AdviceReplyItemData data) {
		// A reply report carries both the post id and the reply uid, plus the reply's temp_id.
		Intent i = new Intent(this.getBaseContext(), AdviceReportActivity.class);
		i.putExtra("isReply", true);
		i.putExtra("id", data.post_id);
		i.putExtra("reply_id", data.uid);
		i.putExtra("temp_id", data.temp_id);
		startActivityForResult(i, REQUEST_ADVICE_REPORT);
	}

	/**
	 * isReload true resets paging and gets the post, whose ack then asks for replies; false asks
	 * for the next reply page unless the last one was reached.
	 */
	protected void load(boolean isReload) {
		// A second call while a chain runs is dropped; mIsBusy is cleared only where the chain
		// ends.
		if (mIsBusy) return;
		mIsBusy = true;

		if (isReload) {
			mIsLast = false;

			// After a written reply the loaded rows and mReplyIndex stay, so only newer replies
			// are asked for and ReplyListTask skips any already present.
			if (!mIsReplyWrote) {
				mReplyIndex = 1;

				synchronized (mItemList) {
					mItemList.clear();
				}
				mAdapter.notifyDataSetChanged();
				mMoreView.setVisibility(View.GONE);
			}

			loadDetail();
		} else {
			if (mIsLast) {
				mIsBusy = false;
			} else {
				loadReply(false);
			}
		}
	}

	private void loadDetail() {
		// The loading view started here is hidden by updateDetailView, or by responseGetBbs when
		// the get fails.
		showLoading();
		reqeustGetBbs();
	}

	private void loadReply(boolean isNoti) {
		// isNoti is true for a new-reply notice: it is dropped while busy, and otherwise forces
		// mIsReplyWrote so the task scrolls to the new reply.
		if (isNoti) {
			if (mIsBusy) return;

			if (mIsBottom) {
				mIsReplyWrote = true;
			} else {
				mIsReplyWrote = true;
			}
		}

		// Normal paging asks for one page, end = min(last_reply_index, start + page count - 1).
		// Example with a page count of 20, start 21 and last index 30: end is 30. After a write or
		// a notice end stays 0.
		int start = mReplyIndex;
		int end = 0;
		if (!mIsReplyWrote && !isNoti) {
			int last = mDetailData.last_reply_index;
			end = Math.min(last, mReplyIndex + Constants.ADVICE_REPLY_PAGE_COUNT - 1);
		}
		requestListReply(start, end);
	}

	/**
	 * Redraws the whole header from item; it runs with the list row at launch and with mDetailData
	 * after each server update, so every field is set from scratch each time.
	 */
	private void updateDetailView(AdviceListItemData item) {
		if (item == null) return;

		mIsMyPost = item.is_my_post == 1 ? true : false;
		if (mIsMyPost) {
			btn_done.setVisibility(View.VISIBLE);
		}

		if (mIsMyPost) {
			// The reply icon follows the user's own profile sex: female, lgbt, and male for
			// anything else.
			int iconId;
			String sex = sUser.getAdviceProfileSex();
			if ("female".equalsIgnoreCase(sex)) {
				iconId = R.drawable.button_advice_comment_female;
			} else if ("lgbt".equalsIgnoreCase(sex)) {
				iconId = R.drawable.button_advice_comment_lgbt;
			} else {
				iconId = R.drawable.button_advice_comment_male;
			}
			img_reply_icon.setImageResource(iconId);
			img_reply_icon.setVisibility(View.VISIBLE);
		} else {
			img_reply_icon.setVisibility(View.GONE);
		}

		ResourceTypeHelper helper = ResourceTypeHelper.getInstance();

		View v = mListHeaderView;
		ImageView view = (ImageView)v.findViewById(R.id.img_icon);
		TextView txt_category = (TextView)v.findViewById(R.id.txt_message);
		TextView txt_body = (TextView)v.findViewById(R.id.txt_body);
		TextView txt_profile = (TextView)v.findViewById(R.id.txt_profile);
		TextView txt_time = (TextView)v.findViewById(R.id.txt_time);

		Button btn_detail_like = (Button)v.findViewById(R.id.btn_detail_like);
		Button btn_detail_reply = (Button)v.findViewById(R.id.btn_detail_reply);
		ImageButton btn_detail_more = (ImageButton)v.findViewById(R.id.btn_detail_more);
		Button btn_detail_say = (Button)v.findViewById(R.id.btn_detail_say);
		TextView txt_chat_count = (TextView)v.findViewById(R.id.txt_chat_count);
		ImageButton btn_share = (ImageButton)v.findViewById(R.id.btn_share);

		// The header text comes from the body's text key; a body that fails to parse leaves the
		// text empty.
		String bodyText = "";
		List<AdviceImageData> images = new ArrayList<AdviceImageData>();
		if (!TextUtils.isEmpty(item.body)) {
			try {
				JSONObject json = new JSONObject(item.body);
				bodyText = json.getString("text");

				if (json.has("images")) {
					JSONArray imageArray = json.getJSONArray("images");
					ReflectionUtils.jsonArrayToList(imageArray, images, AdviceImageData.class);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String categoryName = helper.getCategoryType(item.category);
		int categoryColor = helper.getCategoryColor(item.category);
		int resId = helper.getCategoryIcon(item.category);

		txt_category.setText(categoryName);
		txt_category.setTextColor(categoryColor);
		txt_body.setText(bodyText);

		String job = helper.getProfileType(item.occupation);
		String sex = helper.getProfileType(item.sex);
		String age = String.valueOf(item.age);
		String profile = String.format("%s, %s, %s", sex, age, job);
		txt_profile.setText(profile);

		String time = TimeUtils.getAdviceTimeFormat(getBaseContext(), item.time);
		txt_time.setText(time);

		boolean isLike = false;
		boolean isReply = false;

		// Whether the user already cheered or replied comes from the local info table, not from
		// the server item.
		AdviceInfoDAO dao = sDb.getAdviceInfoDAO();
		AdviceInfoModel info = dao.get(item.uid);
		if (info != null) {
			isLike = info.isLike();
			isReply = info.isReply();
		}

		int likeCount = item.cheer_up_count;
		btn_detail_like.setText(String.valueOf(likeCount));
		btn_detail_like.setSelected(isLike);
		btn_detail_like.setOnClickListener(mClickListener);

		int replyCount = item.reply_count;
		btn_detail_reply.setText(String.valueOf(replyCount));
		btn_detail_reply.setSelected(isReply);

		btn_detail_more.setOnClickListener(mClickListener);
		btn_share.setOnClickListener(mClickListener);

		// Chat button: hidden on notices; hidden for others when bit 1 is set and bit 4 is clear;
		// hidden for the owner whenever bit 1 is set; shown otherwise. Example: another user's
		// post with status 1 hides it, status 5 shows it.
		if (item.notice_type != 0) {
			btn_detail_say.setVisibility(View.INVISIBLE);
		} else {
			if (!mIsMyPost && (item.status & 1) == 1 && (item.status & 4) != 4) {
				btn_detail_say.setVisibility(View.INVISIBLE);
			} else if (mIsMyPost && (item.status & 1) == 1) {
				btn_detail_say.setVisibility(View.INVISIBLE);
			} else {
				btn_detail_say.setVisibility(View.VISIBLE);
			}
		}
		btn_detail_say.setOnClickListener(mClickListener);

		// The chatter count shows only when bit 4 of status is set.
		if ((item.status & 4) == 4) {
			txt_chat_count.setVisibility(View.VISIBLE);
			txt_chat_count.setText(String.valueOf(item.cur_chatters));
		} else {
			txt_chat_count.setVisibility(View.GONE);
		}

		// reply guide
		if (mIsReplyGuide) {
			if (mIsMyPost && replyCount > 0) {
				if (sUser.isAdviceReplyCuide() == false) {
					sUser.setAdviceReplyCuide(true);
				}
				showReplyGuide();
			}
		}

		// Images and videos are rebuilt from the same item after the text, then the loading view
		// is closed.
		updateImageView(item);
		updateYoutubeView();

		hideLoading();
	}

	private void updateImageView(AdviceListItemData item) {
		if (item == null) return;

		View v = mListHeaderView;
		List<AdviceImageData> images = new ArrayList<AdviceImageData>();
		// imageList holds the full image urls for the viewer, while the pager pages load
		// thumbnails.
		final ArrayList<String> imageList = new ArrayList<String>();

		if (!TextUtils.isEmpty(item.body)) {
			try {
				JSONObject json = new JSONObject(item.body);

				if (json.has("images")) {
					JSONArray imageArray = json.getJSONArray("images");
					ReflectionUtils.jsonArrayToList(imageArray, images, AdviceImageData.class);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		View rl_image = v.findViewById(R.id.rl_image);
		final ViewPager vp_image = (ViewPager)v.findViewById(R.id.vp_image);

		int count = images.size();
		if (count > 0) {
			for (AdviceImageData data : images) {
				imageList.add(data.image);
			}

			ImagePageAdapter imageAdapter = new ImagePageAdapter(getBaseContext(), images, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(), CommonImageViewActivity.class);
					i.putExtra("useSave", true);
					i.putExtra("imageList", imageList);
					i.putExtra("selectIndex", vp_image.getCurrentItem());
					startActivityForResult(i, REQUEST_ADVICE_IMAGE_VIEW);
				}
			});
			vp_image.setAdapter(imageAdapter);

			// The pager spans the display width and is as tall as width minus three paddings, with
			// side padding and no clipping so neighbor pages show at the edges. Example: 1080 px
			// at 3x density gives padding 51 and height 927.
			int padding = (int)DeviceUtils.convertDpToPixel(17.0f, getBaseContext());
			int width = DeviceUtils.getDisplayWidth(getBaseContext());
			int height = width - (padding * 3);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			vp_image.setLayoutParams(lp);
			vp_image.setClipToPadding(false);
			vp_image.setPadding(padding, 0, padding, 0);
			vp_image.setPageMargin(padding / 2);

			rl_image.setVisibility(View.VISIBLE);
		} else {
			rl_image.setVisibility(View.GONE);
		}
	}

	private void showReplyGuide() {
		View v_advice_reply_guide = findViewById(R.id.v_advice_reply_guide);
		// The guide view may be absent from the layout, in which case nothing is shown.
		if (v_advice_reply_guide == null) return;

		v_advice_reply_guide.setVisibility(View.VISIBLE);
		v_advice_reply_guide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideReplyGuide(true);
			}
		});
	}

	/**
	 * isHide false only hides the view; true also clears mIsReplyGuide so updateDetailView won't
	 * show it again.
	 */
	private void hideReplyGuide(boolean isHide) {
		View v_advice_reply_guide = findViewById(R.id.v_advice_reply_guide);
		if (v_advice_reply_guide == null) return;

		v_advice_reply_guide.setVisibility(View.GONE);
		if (isHide) {
			mIsReplyGuide = false;
		}
	}

	private void toggleReplyIcon() {
		img_reply_icon.setSelected(!img_reply_icon.isSelected());
	}

	private void scrollToBottom(boolean isFastScroll) {
		// Adds one to the adapter count for the header row placed before the replies, so the
		// target is the last reply row.
		int position = mAdapter.getCount() + 1;
		if (isFastScroll) {
			mListView.getRefreshableView().setSelection(position);
		} else {
			mListView.getRefreshableView().smoothScrollToPosition(position);
		}
	}

	private void shareFacebook() {
		AdviceListItemData data = getDetailData();
		if (data == null) return;

		// The share event is tracked before either sharing path.
		EasyTracker tracker = EasyTracker.getInstance(this);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent("board", "share_facebook", "", null).build());
		}

		// Uses the native share dialog when the Facebook app can present it; otherwise it logs in
		// with publish permission and mFacebookStatusListener opens a web feed dialog.
		boolean isSupport = FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
		if (isSupport) {
			sStack.setIgnore(true);

			final String name = getString(R.string.app_name);
			final String link = String.format("%s/bbs/get_post?id=%s&lang=%s", sUser.getWebServerUrl(), data.uid, sUser.getLanguageCode());

			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
					.setLink(link)
					.build();
			if (mUiHelper != null) {
				// Tracking the pending call lets the helper finish it when onActivityResult
				// forwards the result.
				mUiHelper.trackPendingDialogCall(shareDialog.present());
			}
		} else {
			mFacebook = FacebookHelper.getInstance(this);
			final String[] permissions = {"publish_actions"};
			mFacebook.requestLogin(true, permissions, mFacebookStatusListener);
		}
	}

	private void shareWeibo() {
		AdviceListItemData data = getDetailData();
		if (data == null || mWeibo == null) return;

		// Shares the app name and post link only when init() reports true.
		if (mWeibo.init()) {
			String message = getString(R.string.app_name);
			String link = String.format("%s/bbs/get_post?id=%s&lang=%s", sUser.getWebServerUrl(), data.uid, sUser.getLanguageCode());
			sStack.setIgnore(true);
			mWeibo.share(message, link, null);
		}
	}

	private void shareOthers() {
		AdviceListItemData data = getDetailData();
		if (data == null) return;

		String message = "";
		if (!TextUtils.isEmpty(data.body)) {
			try {
				JSONObject json = new JSONObject(data.body);
				message = json.getString("text");
				// The subject is the post text cut to 20 characters plus "...", so a 25-character
				// text keeps its first 20; the post link goes in the body text.
				if (message.length() > 20) {
					message = message.substring(0, 20) + "...";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String title = getString(R.string.board_detail_share);
		String link = String.format("%s/bbs/get_post?id=%s&lang=%s", sUser.getWebServerUrl(), data.uid, sUser.getLanguageCode());

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, message);
		sendIntent.putExtra(Intent.EXTRA_TEXT, link);
		startActivity(Intent.createChooser(sendIntent, title));
	}

	private void shareKakaoTalk() {
		AdviceListItemData data = getDetailData();
		if (data == null) return;

		String message = "";
		if (!TextUtils.isEmpty(data.body)) {
			try {
				JSONObject json = new JSONObject(data.body);
				message = json.getString("text");
				if (message.length() > 20) {
					message = message.substring(0, 20) + "...";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String link = String.format("%s/bbs/get_post?id=%s&lang=%s", sUser.getWebServerUrl(), data.uid, sUser.getLanguageCode());
		String titleText = getString(R.string.app_display_name);
		// Builds a KakaoTalk link message with the trimmed text, the post link and an app button
		// for both platforms; a parameter error is only logged.
		try {
			KakaoLink kakaoLink = KakaoLink.getKakaoLink(this);
			final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
			kakaoTalkLinkMessageBuilder.addWebLink(message, link);
			kakaoTalkLinkMessageBuilder.addText(message);
			kakaoTalkLinkMessageBuilder.addAppButton(titleText,
					new AppActionBuilder()
							.addActionInfo(
									AppActionInfoBuilder.createAndroidActionInfoBuilder()
											.setMarketParam("referrer=kakaotalklink")
											.build())
							.addActionInfo(
									AppActionInfoBuilder.createiOSActionInfoBuilder()
											.build()
							).build()
			);
			kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), this);

		} catch (KakaoParameterException e) {
			e.printStackTrace();
		}
	}

	private FacebookHelper.OnStatusListener mFacebookStatusListener = new FacebookHelper.OnStatusListener() {
		@Override
		public void onLogin(final boolean isLogin) {
			// Only a successful login opens the feed dialog, on the active session, carrying just
			// the post link.
			if (isLogin) {
				AdviceListItemData data = getDetailData();
				if (data == null) return;

				String name = getString(R.string.app_name);
				String link = String.format("%s/bbs/get_post?id=%s&lang=%s", sUser.getWebServerUrl(), data.uid, sUser.getLanguageCode());

				Bundle postParams = new Bundle();
				postParams.putString("link", link);

				WebDialog feedDialog = (
					new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), postParams)
				).build();
				feedDialog.show();
			}
		}
	};

	/**
	 * Networking
	 */
	private boolean reqeustGetBbs() {
		BBS_GET_REQ req = new BBS_GET_REQ();
		req.id = mId;
		// The BBS_GET_ACK returns through onMessageReceive to responseGetBbs.
		return sNetwork.sendWithTarget(req, getClass(), BBS_GET_ACK.class);
	}

	private void responseGetBbs(BBS_GET_ACK res) {
		// A blocked post hides loading and closes the screen.
		if (res.isBlocked()) {
			hideLoading();
			doBack();
			return;
		}

		// On success the post JSON is mapped onto a new item that becomes mDetailData, gives the
		// adapter its temp_id, redraws the header and asks for the first reply page; mIsBusy stays
		// set until that page is handled.
		if (res.isSuccess() && res.post != null) {
			AdviceListItemData data = new AdviceListItemData();
			ReflectionUtils.jsonToObject(data, res.post.toString());
			if (data != null) {
				mAdapter.setTempId(data.temp_id);
				mDetailData = data;
				updateDetailView(data);
				loadReply(false);
			}
		} else {
			// A failed get ends the chain here.
			mIsBusy = false;
			hideLoading();
		}
	}

	/**
	 * Parses a reply page off the UI thread and collects the replies not yet in mItemList. They
	 * are merged into mItemList, the adapter notified and the footer updated in onPostExecute on
	 * the UI thread.
	 */
	public class ReplyListTask extends BaseForegroundTask<JSONArray, Void, AdviceReplyResult> {
		/**
		 * Filled on the worker and read in onPostExecute; each ack starts a new task, so it begins
		 * empty.
		 */
		private List<AdviceReplyItemData> mNewItems = new ArrayList<AdviceReplyItemData>();

		@Override
		protected AdviceReplyResult doInBackground(JSONArray... params) {
			JSONArray replies = params[0];

			int count = 0;
			boolean isLast = false;

			if (replies != null) {
				List<AdviceReplyItemData> itemList = new ArrayList<AdviceReplyItemData>();
				ReflectionUtils.jsonArrayToList(replies, itemList, AdviceReplyItemData.class);

				// Starts from the current next index and rises to the highest reply_no among the
				// new items.
				int replyIndex = mReplyIndex;

				synchronized (mItemList) {
					for (AdviceReplyItemData item : itemList) {
						// contains uses equals of AdviceReplyItemData, so a reply already in the
						// list or seen twice in the page is counted once.
						if (!mItemList.contains(item) && !mNewItems.contains(item)) {
							if (item.reply_no > replyIndex) {
								replyIndex = item.reply_no;
							}

							mNewItems.add(item);
							count++;
						}
					}
				}

				// Example: mReplyIndex 1 and new replies 1 to 20 give mReplyIndex 21. The page is
				// last after a write once the next index reaches last_reply_index, or when loaded
				// plus new rows reach reply_count; a page with nothing new is last too.
				if (count > 0 && mDetailData != null) {
					mReplyIndex = replyIndex + 1;

					if (mIsReplyWrote && mReplyIndex >= mDetailData.last_reply_index) {
						isLast = true;
					} else if (mItemList.size() + count >= mDetailData.reply_count) {
						isLast = true;
					}
				} else {
					isLast = true;
				}
			}

			AdviceReplyResult result = new AdviceReplyResult();
			result.count = count;
			result.isLast = isLast;

			return result;
		}

		@Override
		protected void onPostExecute(AdviceReplyResult result) {
			// Merging runs on the UI thread and checks contains again, since the list may have
			// changed while the worker ran.
			if (result.count > 0) {
				synchronized (mItemList) {
					for (AdviceReplyItemData item : mNewItems) {
						if (!mItemList.contains(item)) mItemList.add(item);
					}
				}
				mAdapter.notifyDataSetChanged();
			}

			// The footer spinner stays visible while more pages remain.
			mIsLast = result.isLast;
			if (mIsLast) {
				mMoreView.setVisibility(View.GONE);
			} else {
				mMoreView.setVisibility(View.VISIBLE);
			}

			// After a write or a notice, the loading view from the post is hidden and the list
			// jumps to the new reply; the flag is then reset.
			if (mIsReplyWrote) {
				mIsReplyWrote = false;
				hideLoading();
				scrollToBottom(true);
			}

			// On the last page the header's reply button is refreshed from
			// mDetailData.reply_count.
			if (mDetailData != null && mIsLast) {
				Button btn_reply = (Button)mListHeaderView.findViewById(R.id.btn_detail_reply);
				int replyCount = mDetailData.reply_count;
				btn_reply.setText(String.valueOf(replyCount));
			}

			// Clearing mIsBusy here ends the load chain, so the next load can start.
			mIsBusy = false;
		}
	}

	private boolean requestListReply(int start, int end) {
		BBS_LIST_REPLY_REQ req = new BBS_LIST_REPLY_REQ();
		req.id = mId;
		req.start = start;
		req.end = end;
		return sNetwork.sendWithTarget(req, getClass(), BBS_LIST_REPLY_ACK.class);
	}

	private void responseListReply(BBS_LIST_REPLY_ACK res) {
		// Parsing happens in ReplyListTask; a null replies array gives count 0 and isLast false.
		new ReplyListTask().start(new JSONArray[]{res.replies});
	}

	private boolean requestPostReply(String body, boolean isAnonymity) {
		AdviceListItemData data = getDetailData();
		if (data == null) return false;
		showLoading();

		BBS_POST_REPLY_REQ req = new BBS_POST_REPLY_REQ();
		req.id = mId;
		req.reply_no = 0;
		req.body2 = body;
		// hide_id carries the anonymity choice as 1 or 0.
		req.hide_id = isAnonymity ? 1 : 0;
		req.temp_id = data.temp_id;

		boolean isSuccess = sNetwork.sendWithTarget(req, getClass(), BBS_POST_REPLY_ACK.class);

		// Reply profile events are tracked only when the send was accepted.
		if (mTracker != null && isSuccess) {
			String job = sUser.getAdviceProfileJob();
			String sex = sUser.getAdviceProfileSex();
			String age = String.valueOf(sUser.getAdviceProfileAge());
			mTracker.send(MapBuilder.createEvent("board", "reply_sex", sex, null).build());
			mTracker.send(MapBuilder.createEvent("board", "reply_job", job, null).build());
			mTracker.send(MapBuilder.createEvent("board", "reply_age", age, null).build());
		}

		return isSuccess;
	}

	private void responsePostReply(BBS_POST_REPLY_ACK res) {
		// A failed post only hides the loading view started in requestPostReply.
		if (!res.isSuccess()) {
			hideLoading();
		} else {
			AdviceListItemData data = getDetailData();
			if (data != null) {
				AdviceInfoDAO dao = sDb.getAdviceInfoDAO();
				// Updates the local info row for the post with false, while cheer acks pass true.
				dao.updateArticleInfo(data.uid, false);
			}

			// The reload then keeps the current rows, fetches only newer replies and scrolls to
			// them.
			mIsReplyWrote = true;
			this.load(true);
		}
	}

	private boolean requestActionBbs(BBS_ACTION_REQ req, Object extraData) {
		return sNetwork.sendWithTarget(req, getClass(), BBS_ACTION_ACK.class, extraData);
	}

	private void responseActionBbs(BBS_ACTION_ACK res) {
		if (!res.isSuccess()) return;

		// The extra data is the reply item for likes and null for post actions.
		AdviceReplyItemData replyItem = (AdviceReplyItemData)res.getExtraData();

		// Checked in order: the already-cheered and already-liked answers only mark the local
		// table, while the count answers also store the new count; a field of -1 is skipped.
		if (res.isAlreadyArticle()) {
			if (mDetailData != null) {
				AdviceInfoDAO dao = sDb.getAdviceInfoDAO();
				dao.updateArticleInfo(mDetailData.uid, true);
				this.updateDetailView(mDetailData);
			}
		} else if (res.isAlreadyReply()) {
			if (replyItem != null) {
				AdviceInfoDAO dao = sDb.getAdviceInfoDAO();
				dao.updateReplyInfo(replyItem.uid);
				mListView.getRefreshableView().invalidateViews();
			}
		} else if (res.cheer_up_count != -1) {
			if (mDetailData != null) {
				AdviceInfoDAO dao = sDb.getAdviceInfoDAO();
				dao.updateArticleInfo(mDetailData.uid, true);
				mDetailData.cheer_up_count = res.cheer_up_count;
				this.updateDetailView(mDetailData);
			}
		} else if (res.like_count != -1 && res.reply_id != null) {
			if (replyItem != null) {
				AdviceInfoDAO dao = sDb.getAdviceInfoDAO();
				dao.updateReplyInfo(replyItem.uid);
				replyItem.like_count = res.like_count;
				mListView.getRefreshableView().invalidateViews();
			}
		} else if (res.deny_chat != -1) {
			// deny_chat 0 clears bit 1 of status (the XOR runs only when it is set), any other
			// value sets it. Example: status 5 with deny_chat 0 becomes 4.
			if (res.deny_chat == 0) {
				if ((mDetailData.status & 1) == 1) {
					mDetailData.status = mDetailData.status ^ 1;
				}
			} else {
				if ((mDetailData.status & 1) != 1) {
					mDetailData.status |= 1;
				}
			}

			this.updateDetailView(mDetailData);
		}
	}

	private boolean requestBlockReplier(final AdviceReplyItemData data) {
		BBS_BLOCK_REPLIER_REQ req = new BBS_BLOCK_REPLIER_REQ();
		req.uid = data.uid;
		return sNetwork.sendWithTarget(req, getClass(), BBS_BLOCK_REPLIER_ACK.class, data);
	}

	private void responseBlockReplier(BBS_BLOCK_REPLIER_ACK res) {
		if (res.isSuccess()) {
			AdviceReplyItemData replyItem = (AdviceReplyItemData)res.getExtraData();
			// Every loaded reply sharing the blocked item's temp_id gets status 1, which removes
			// the block option for it in doReplyMore.
			if (replyItem != null && !TextUtils.isEmpty(replyItem.temp_id)) {
				synchronized (mItemList) {
					for (AdviceReplyItemData item : mItemList) {
						if (replyItem.temp_id.equals(item.temp_id)) {
							item.status = 1;
						}
					}
				}

				mListView.getRefreshableView().invalidateViews();
			}

			String toastText = getString(R.string.board_detail_block_toast);
			ToastUtils.showToast(toastText);
		}
	}

	private boolean requestCreateAnonyGroupChatRoom(String uid) {
		showLoading();

		SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ req = new SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ();
		req.bbs_post_id = uid;
		boolean isSuccess = sNetwork.sendWithTarget(req, getClass(), SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK.class);

		// The chat creation event is tracked only when the send was accepted.
		if (mTracker != null && isSuccess) {
			mTracker.send(MapBuilder.createEvent("chat", "create_boardgroup", null, null).build());
		}

		return isSuccess;
	}

	private void responseCreateAnonyGroupChatRoom(SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK res) {
		hideLoading();

		if (res.isSuccess()) {
			RoomData data = new RoomData();
			ReflectionUtils.jsonToObject(data, res.room_info.toString());
			// Without a room id nothing is stored or opened, though loading was already hidden.
			if (TextUtils.isEmpty(data.room_id)) return;

			data.updateTime = data.members_change_time;

			try {
				// The stored room JSON gets enter_flag 1 and the update time as its enter time
				// before saving.
				res.room_info.put("enter_flag", 1);
				res.room_info.put("enter_time", data.updateTime);
			} catch (Exception e) { e.printStackTrace(); }

			RoomDAO roomDAO = sDb.getRoomDAO();

			RoomModel model = new RoomModel();
			model.roomId = res.room_id;
			model.chatterId = res.chatter_id;
			model.invitee = data.invitee_ipn_email;
			model.data = res.room_info.toString();
			model.readIndex = data.last_read_msg_index;
			model.status = data.room_status;
			model.updateTime = data.updateTime;
			model.lastIndex = 0;
			model.readIndex = 0;

			// Update or insert by room id keeps one row per room.
			RoomModel oldModel = roomDAO.get(model.roomId);
			if (oldModel != null) {
				roomDAO.update(model);
			} else {
				roomDAO.insert(model);
			}

			// Then joins the room in ChatsView, refreshes the chats list and, after the animation
			// delay, moves MainActivity to page 1.
			sStack.finishAll(1);
			sMessage.send(MessageType.CHAT_ROOM_JOIN, model.roomId, ChatsView.class);
			sMessage.post(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);

			final int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					sMessage.post(MessageType.MAIN_MOVE_PAGE, Integer.valueOf(1), MainActivity.class);
				}
			}, delay);
		}
	}

	private boolean requestEnterChatRoom(String roomId) {
		showLoading();
		SC_ENTER_CHAT_ROOM_REQ req = new SC_ENTER_CHAT_ROOM_REQ();
		req.room_id = roomId;
		// Callers pass the post uid as the room id.
		return sNetwork.sendWithTarget(req, getClass(), SC_ENTER_CHAT_ROOM_ACK.class);
	}

	private void responseEnterChatRoom(SC_ENTER_CHAT_ROOM_ACK res) {
		hideLoading();

		if (res.isSuccess()) {
			// Same hand-off as doEnterCroupChat with a local room, using the room id from the ack.
			sStack.finishAll(1);
			sMessage.send(MessageType.CHAT_ROOM_JOIN, res.room_id, ChatsView.class);

			final int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					sMessage.post(MessageType.MAIN_MOVE_PAGE, Integer.valueOf(1), MainActivity.class);
				}
			}, delay);
		}
	}

	private void notificationPostReply(BBS_POST_REPLY_NOTI noti) {
		// A notice missing its session id or post id is ignored, and so is one carrying this
		// client's own temp session id, since the reply ack already reloads.
		if (TextUtils.isEmpty(noti.temp_session_id) || TextUtils.isEmpty(noti.post_id)) return;
		if (!TextUtils.isEmpty(noti.temp_session_id)) {
			String tempSession = sNetwork.getTempSessionId();
			if (noti.temp_session_id.equals(tempSession)) return;
		}

		// Only notices for this post that are not a repeat of the last reply_no go on.
		if (!noti.post_id.equals(mId)) return;
		if (noti.reply_no == mLastNotificationNumber) return;
		mLastNotificationNumber = noti.reply_no;

		if (mDetailData != null) {
			// last_reply_index moves to the new reply before fetching.
			mDetailData.last_reply_index = noti.reply_no;
			loadReply(true);
		}
	}

	/**
	 * Message
	 */
	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);

		if (message.type == MessageType.NETWORK_RESET) {
			// A network reset clears mIsBusy so loading can start again.
			mIsBusy = false;
		} else if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse)message.data;

			if (res instanceof BBS_GET_ACK) {
				responseGetBbs((BBS_GET_ACK)res);
			} else if (res instanceof BBS_LIST_REPLY_ACK) {
				responseListReply((BBS_LIST_REPLY_ACK)res);
			} else if (res instanceof BBS_POST_REPLY_ACK) {
				responsePostReply((BBS_POST_REPLY_ACK)res);
			} else if (res instanceof BBS_ACTION_ACK) {
				responseActionBbs((BBS_ACTION_ACK)res);
			} else if (res instanceof BBS_BLOCK_REPLIER_ACK) {
				responseBlockReplier((BBS_BLOCK_REPLIER_ACK)res);
			} else if (res instanceof SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK) {
				responseCreateAnonyGroupChatRoom((SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK)res);
			} else if (res instanceof SC_ENTER_CHAT_ROOM_ACK) {
				responseEnterChatRoom((SC_ENTER_CHAT_ROOM_ACK)res);
			} else if (res instanceof BBS_POST_REPLY_NOTI) {
				notificationPostReply((BBS_POST_REPLY_NOTI)res);
			}
		}
	}

	/**
	 * Reply row events: a like tap sends a like, a long press opens the reply menu.
	 */
	private AdviceReplyAdapter.OnAdviceReplyAdapterListener mAdviceReplyAdapterListener = new AdviceReplyAdapter.OnAdviceReplyAdapterListener() {
		@Override
		public void onLikeClick(AdviceReplyItemData data) {
			if (data != null) {
				doLike(data);
			}
		}
		@Override
		public void onItemLongClick(AdviceReplyItemData data) {
			if (data != null) {
				doReplyMore(data);
			}
		}
	};

	/**
	 * Pages the post's images by thumbnail url with Glide; every page shares one click listener
	 * that opens the full viewer at the pager's current item.
	 */
	private class ImagePageAdapter extends PagerAdapter {
		private LayoutInflater mInflater;
		private OnClickListener mClickListener;
		private List<AdviceImageData> mImageList;

		public ImagePageAdapter(Context context, List<AdviceImageData> imageList, OnClickListener listener) {
			mInflater = LayoutInflater.from(context);
			mClickListener = listener;
			mImageList = imageList;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mInflater.inflate(R.layout.view_advice_detail_image, null);
			view.setClickable(true);
			view.setOnClickListener(mClickListener);

			AdviceImageData item = mImageList.get(position);
			String url = item.thumbnail;

			ImageView imageView = (ImageView)view.findViewById(R.id.iv_photo);

			Glide.with(getBaseContext()).load(url).asBitmap().into(imageView);

			((ViewPager)container).addView(view, 0);
			return view;
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is its own key object, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view added in instantiateItem.
			container.removeView((View)object);
		}
	}

}
