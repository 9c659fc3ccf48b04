/*
 * Runs the app's main screen: a tabbed ViewPager with per-tab headers, menu badges and a profile
 * overlay, which also routes push intents and TCP server notifications into local room storage,
 * page switches and system notifications. Startup goes onCreate, then init (deferred until
 * MAIN_FIRST_UNLOCK in lock mode), then the first window focus, then doStart, which either opens
 * registration or runs initMain after a short delay. initMain builds the menu, pager and profile
 * views, then posts onInitCompleted to tell the network layer and act on any pending push intent.
 * After that, work arrives through onMessageReceive: page moves, profile display, badges, pushes
 * and network responses. Notifications go to processNotification's per-type handlers; replies go
 * to this activity's own request handlers. The pending push intent, the menu list, the pager and
 * the profile container's tag are the state these paths share.
 */
package com.calnotro.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.contact.ContactHelper;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.BadgeUpdateData;
import com.calnotro.mobile.common.message.args.MainMenuViewData;
import com.calnotro.mobile.common.message.args.MainPageChangeData;
import com.calnotro.mobile.common.message.args.NotificationResult;
import com.calnotro.mobile.common.message.args.PushReceivedData;
import com.calnotro.mobile.common.message.args.PushRegisteredData;
import com.calnotro.mobile.common.utils.CommonUtils;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.message.BBS_ACTION_NOTI;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_NOTI;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_REPLY_NOTI;
import com.calnotro.mobile.nets.tcp.message.BaseTcpNotification;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.P2P_BEGIN_DOWNLOAD_FILE_NOTI;
import com.calnotro.mobile.nets.tcp.message.P2P_FINISH_DOWNLOAD_FILE_NOTI;
import com.calnotro.mobile.nets.tcp.message.P2P_START_UPLOAD_FILE_NOTI;
import com.calnotro.mobile.nets.tcp.message.P2P_TALK_ACK;
import com.calnotro.mobile.nets.tcp.message.P2P_TALK_NOTI;
import com.calnotro.mobile.nets.tcp.message.P2P_TRY_DOWNLOAD_FILE_NOTI;
import com.calnotro.mobile.nets.tcp.message.P2P_UPDATE_FILE_TRANSFER_STATE_NOTI;
import com.calnotro.mobile.nets.tcp.message.SB_GET_PROFILE_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_GET_PROFILE_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_ACCEPT_CHAT_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_ANONYMOUS_CONTACT_TO_REAL_NAME_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_BLAME_CHAT_ROOM_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_CHANGE_MY_INFO_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_CHANGE_ROOM_INFO_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_DELEGATE_CONTACT_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_DELETE_MSG_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_ENTER_CHAT_ROOM_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_INVITE_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_LEAVE_CHAT_ROOM_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_NEW_CHAT_MSG_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_STAY_CHAT_ROOM_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_TRY_SHOT_SCREEN_NOTI;
import com.calnotro.mobile.ui.BaseActivity;
import com.calnotro.mobile.ui.RegisterStartActivity;
import com.calnotro.mobile.ui.VoteRankActivity;
import com.calnotro.mobile.ui.adapter.MainPagerAdapter;
import com.calnotro.mobile.ui.data.ChatData;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.data.VoteProfileData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;
import com.calnotro.mobile.ui.view.AdviceView;
import com.calnotro.mobile.ui.view.BaseView;
import com.calnotro.mobile.ui.view.ChatsView;
import com.calnotro.mobile.ui.view.ContactsView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members inherited from BaseActivity (sMessage, sUser, sDb, sNetwork, sApp, sStack,
 * sData, sFilePeer, mTracker, mRootView, mIsRestart) for messaging, storage, networking and the
 * activity stack.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Index i means the same menu tab in all three id arrays, and that index is also the pager
	 * page the tab opens, because initMain stores i as the container's tag. Keep the arrays the
	 * same length and in the same order as the pager adapter's pages.
	 */
	private static final int[] MENU_CONTAINER_VIEW_IDS = {
		R.id.rl_menu_contacts,
		R.id.rl_menu_chats,
		R.id.rl_menu_advice,
		R.id.rl_menu_vote,
		R.id.rl_menu_settings
	};
	
	private static final int[] MENU_TEXT_VIEW_IDS = {
		R.id.txt_menu_contacts,
		R.id.txt_menu_chats,
		R.id.txt_menu_advice,
		R.id.txt_menu_vote,
		R.id.txt_menu_settings
	};
	
	/**
	 * Badge text views are hidden whenever updateMenuBadge receives empty or null text, and shown
	 * with the given text otherwise.
	 */
	private static final int[] MENU_BADGE_VIEW_IDS = {
		R.id.txt_menu_contacts_new,
		R.id.txt_menu_chats_new,
		R.id.txt_menu_advice_new,
		R.id.txt_menu_vote_new,
		R.id.txt_menu_settings_new
	};
	
	/**
	 * Set up in initVariable; updateMenu uses it to map the current page's view class to an
	 * analytics screen name.
	 */
	private ResourceTypeHelper mResourceHelper;
	
	View rl_main_header;
	TextView txt_title;
	
	View rl_contacts_header;
	View rl_chats_header;
	View rl_advice_header;
	
	/**
	 * One entry per menu tab, filled in initMain in the same order as the id arrays; it stays
	 * empty until initMain runs, so badge updates before then are ignored.
	 */
	private List<MainMenuViewData> mMenuList;
	private ViewPager mPager;
	/**
	 * Page selected before the current one, sent with MAIN_PAGE_CHANGE; it starts at 0, which
	 * matches the page updateMenu(0) marks at init.
	 */
	private int mPrevPageIndex;
	
	/**
	 * Full-screen splash layered over the content in initView; initMain hides it, and so does the
	 * first focus when mIsRetireService is set.
	 */
	private View mSplashView;
	/**
	 * Intent whose "data" extra still waits to be handled; processPushIntent consumes and clears
	 * it so each push is acted on once.
	 */
	private Intent mPushIntent;
	/**
	 * True while lock mode holds back init; it stops onWindowFocusChanged from starting the app
	 * until init clears it.
	 */
	private boolean mIsLockScreen;
	
	/**
	 * Guards sNetwork.onMainInitCompleted so it runs only once, even if onInitCompleted is reached
	 * again.
	 */
	private boolean mIsInitMainCompleted;
	
	/**
	 * Read from the launching intent's extras; when true, initAsync (advice cleanup and contact
	 * extraction) is skipped.
	 */
	private boolean mIsRegisterCompleted;
	/**
	 * Read from extras; on first focus it hides the splash at once and, for an unregistered user,
	 * starts registration without a delay.
	 */
	private boolean mIsRetireService;
	/**
	 * Becomes true once the first focused window has triggered doStart, so later focus changes do
	 * nothing.
	 */
	private boolean mIsFirstFocus;
	
	/**
	 * One listener shared by the header buttons and every profile overlay control; most cases only
	 * post a message to the page view class that owns the action.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_contacts_add:
				sMessage.post(MessageType.CONTACTS_ADD_CLICK, null, ContactsView.class);
				break;
			case R.id.btn_chats_file:
				sMessage.post(MessageType.CHAT_ROOM_FILE_INFO_CLICK, null, ChatsView.class);
				break;
			case R.id.btn_chats_group:
				sMessage.post(MessageType.CHAT_ROOM_CREATE_GROUP_CLICK, null, ChatsView.class);
				break;
			case R.id.btn_advice_profile:
				sMessage.post(MessageType.ADVICE_PROFILE_CLICK, null, AdviceView.class);
				break;
			case R.id.btn_advice_write:
				sMessage.post(MessageType.ADVICE_WRITE_CLICK, null, AdviceView.class);
				break;
			// There is no break here, so after showMyRank the case falls through to the close
			// cases and the profile overlay is hidden as well.
			case R.id.ll_profile_myrank:
				showMyRank();
			case R.id.rl_profile_container:
			case R.id.btn_profile_close:
				showProfile(false);
				break;
			case R.id.btn_profile_favorite:
				// The container's tag holds the FriendData that onShowProfile is showing;
				// showProfile(false) clears it, hence the null checks.
				FriendData friend = (FriendData) rl_profile_container.getTag();
				if (friend != null) {
					sMessage.postAll(MessageType.CONTACTS_FAVORITE_CLICK, friend);
				}
				showProfile(false);
				break;
			case R.id.btn_profile_block:
				doBlock();
				break;
			case R.id.rl_profile_write:
				friend = (FriendData) rl_profile_container.getTag();
				if (friend != null) {
					// A friend with someid_flag 1 goes through requestAnonymousContactToRealName
					// instead of the normal write action; in both cases the overlay closes right
					// away.
					if (friend.someid_flag == 1)
						requestAnonymousContactToRealName(friend.some_id, friend.call_name);
					else
						sMessage.post(MessageType.CONTACTS_WRITE_CLICK, friend, ContactsView.class);
				}
				showProfile(false);
				break;
			case R.id.rl_profile_view:
				friend = (FriendData) rl_profile_container.getTag();
				if (friend != null) {
					sMessage.post(MessageType.CONTACTS_VIEW_CLICK, friend, ContactsView.class);
				}
				showProfile(false);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup runs only when mIsRestart is false. In lock mode init is postponed until a
		// MAIN_FIRST_UNLOCK message arrives, and mIsLockScreen keeps the focus handler from
		// starting the app first.
		if(!mIsRestart) {
			Fabric.with(this, new Crashlytics());
			sApp.onApplicationForeground(this, true);
			
			// 잠금 설정 사용중이면 인증화면 보여줌.
			if (sUser.isLockMode()) {
				mIsLockScreen = true;
			} else {
				init();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// A new intent replaces any pending one and is processed immediately; processPushIntent
		// clears mPushIntent whether or not the data parses.
		mPushIntent = intent;
		processPushIntent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Activation and deactivation are paired in onResume and onPause, so the events logger
		// sees each foreground period.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		AppEventsLogger.deactivateApp(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Acts only on the first focus gain after init has run (not while locked), so doStart runs
		// once the window is actually shown.
		if (hasFocus
		&& !mIsFirstFocus
		&& !mIsLockScreen) {
			mIsFirstFocus = true;
			// On the retire path the splash is removed before doStart, and doStart(true) starts
			// registration with no delay when the user is unregistered.
			if(mIsRetireService) {
				mSplashView.setVisibility(View.GONE);
				doStart(true);
			} else {
				doStart(false);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled in priority order: the current page view, identified by the tag
		// "main_view_<index>", may consume it; then an open profile overlay closes; then any other
		// page returns to contacts; only then does the app shut down.
		if (mPager != null) {
			String tagName = "main_view_" + mPager.getCurrentItem();
			BaseView view = (BaseView) mPager.findViewWithTag(tagName);
			
			if (view != null && view.onBackPressed()) {
				return;
			}
		}
		
		// 프로필 표시중일때
		if (rl_profile_container != null
		&& rl_profile_container.getVisibility() == View.VISIBLE)
		{
			showProfile(false);
			return;
		}
		
		// 메인 화면이 아닐 때 메인 화면으로 이동
		if (mPager != null
		&& mPager.getCurrentItem() != Constants.MAIN_PAGE_CONTACTS) {
			mPager.setCurrentItem(Constants.MAIN_PAGE_CONTACTS, true);
			
			return;
		}
		
		// Reached only when nothing above consumed the key; super.onBackPressed is not called, so
		// the app-level destroy handles leaving.
		sApp.onApplicationDestory();
	}
	
	/**
	 * Also run by MAIN_FIRST_UNLOCK after lock mode. setContentView must come before the view
	 * lookups, and initIntent must run first because it sets mIsRegisterCompleted, which decides
	 * whether initAsync runs.
	 */
	private void init() {
		mIsLockScreen = false;
		
		// view refer
		setContentView(R.layout.activity_main);
		
		initIntent();				// intent init
		initVariable();			// variable init
		initView();					// view init
		if(!mIsRegisterCompleted) {
			initAsync();			// async init( local contact, db )
		}
	}
	
	/**
	 * Reads the start flags from the extras. A notification intent is accepted only if its
	 * requestCode is above the stored one: with 5 stored, an incoming 5 is ignored and 6 is kept
	 * and stored. The app always receives mPushIntent, which may be null.
	 */
	private void initIntent() {
		Intent i = getIntent();
		Bundle ext = i.getExtras();
		
		if (ext != null) {
			mIsRegisterCompleted = ext.getBoolean("isRegisterCompleted");
			mIsRetireService = ext.getBoolean("isRetireService");
			
			boolean isNotification = ext.getBoolean("isNotification");
			if (isNotification) {
				int requestCode = ext.getInt("requestCode");
				int lastRequestCode = sUser.getPushRequestCode();
				
				if (requestCode > lastRequestCode) {
					mPushIntent = i;
					sUser.setPushRequestCode(requestCode);
				}
			}
		}
		sApp.setPushIntent(mPushIntent);
	}

	/**
	 * Creates a fresh menu list each time init runs, so initMain fills it from empty.
	 */
	private void initVariable() {
		mMenuList = new ArrayList<MainMenuViewData>();
		
		mResourceHelper = ResourceTypeHelper.getInstance();
		mResourceHelper.init(getBaseContext());
	}
	
	/**
	 * The splash is added as the last child of the root, so it draws over the main layout until
	 * initMain or the retire path hides it.
	 */
	@SuppressLint("InflateParams")
	private void initView() {
		ViewGroup rootView = (ViewGroup) findViewById(R.id.rl_root);
		
		mSplashView = getLayoutInflater()
			.inflate(R.layout.view_splash_register, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.addView(mSplashView, layoutParams);
		
		initHeaderView();
	}

	/**
	 * Only wires the header buttons here; each header's visibility is decided later by updateMenu
	 * for the selected page.
	 */
	private void initHeaderView() {
		rl_main_header = (ViewGroup) findViewById(R.id.rl_main_header);
		txt_title = (TextView) findViewById(R.id.txt_title);
		
		/* CONTACTS */
		rl_contacts_header	= findViewById(R.id.rl_contacts_header);
		
		ImageButton btn_contacts_add = (ImageButton) findViewById(R.id.btn_contacts_add);
		btn_contacts_add.setOnClickListener(mClickListener);
		
		/* CHATS */
		rl_chats_header			= findViewById(R.id.rl_chats_header);
		
		findViewById(R.id.btn_chats_file).setOnClickListener(mClickListener);
		findViewById(R.id.btn_chats_group).setOnClickListener(mClickListener);
		
		/* ADVICE */
		rl_advice_header = findViewById(R.id.rl_advice_header);
		
		findViewById(R.id.btn_advice_profile).setOnClickListener(mClickListener);
		findViewById(R.id.btn_advice_write).setOnClickListener(mClickListener);
	}
	
	/**
	 * Prunes stored advice records through deleteTimeout, then starts extracting local contacts;
	 * both happen only when init is not following a just-completed registration.
	 */
	private void initAsync() {
		sDb.getAdviceInfoDAO().deleteTimeout(2160);
		
		extractLocalContact();	// 로컬 접촉 추출
	}
	
	/**
	 * The listener reports progress to ContactsView: true when extraction finishes, false for a
	 * partial update with contacts found. A call with zero contacts that is not yet complete sends
	 * nothing.
	 */
	private void extractLocalContact() {
		ContactHelper contact = ContactHelper.getInstance(getBaseContext());
		contact.setContactListener(new ContactHelper.OnContactListener() {
			@Override
			public void onLocalExtract(int contactCount, boolean isCompleted) {
				if (isCompleted) {
					sMessage.send(
						MessageType.CONTACT_EXTRACT_COMPLETE, Boolean.valueOf(true),
						ContactsView.class);
				} else if (contactCount > 0) {
					sMessage.send(
						MessageType.CONTACT_EXTRACT_COMPLETE, Boolean.valueOf(false),
						ContactsView.class);
				}
			}
		});
		contact.extractLocalContact();
	}
	
	/**
	 * A registered user gets initMain after 200 ms. An unregistered user goes to registration
	 * immediately on the retire path, otherwise after 300 ms. All paths run through mRootView so
	 * they execute on the UI thread.
	 */
	private void doStart(boolean isRetire) {
		if (sUser.isRegistered()) {
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					initMain();
				}
			}, 200);
		} else if(isRetire) {
			startRegister();
		} else {
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					startRegister();
				}
			}, 300);
		}
	}

	/**
	 * The transition override must follow the start call so it applies to the activity being
	 * opened.
	 */
	private void startRegister() {
		start(
			RegisterStartActivity.class,
			true);
		overridePendingTransition(
			R.anim.anim_slow_fade_in,
			R.anim.anim_slow_hold);
	}
	
	/**
	 * Push registration starts first. Each menu entry is then built from the three id arrays,
	 * tagged with its index so a tap opens the matching page, and its badge is cleared.
	 */
	private void initMain() {
		initPush();
		
		int count = MENU_CONTAINER_VIEW_IDS.length;
		for (int i = 0; i < count; i++) {
			MainMenuViewData data = new MainMenuViewData();
			data.containerView = findViewById(MENU_CONTAINER_VIEW_IDS[i]);
			data.textView = (TextView) findViewById(MENU_TEXT_VIEW_IDS[i]);
			data.badgeView = (TextView) findViewById(MENU_BADGE_VIEW_IDS[i]);
			// The tab's label becomes the header title when updateMenu selects that tab.
			data.title = data.textView.getText().toString();
			
			mMenuList.add(data);
			
			data.containerView.setTag(i);
			data.containerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(((Integer) v.getTag()));
				}
			});
			
			updateMenuBadge(i, null);
		}
		
		mPager = (ViewPager) findViewById(R.id.pager);
		PagerAdapter adapter = new MainPagerAdapter(getBaseContext());
		// With N pages the limit N-1 keeps every page attached, so
		// findViewWithTag("main_view_<index>") finds any page for back handling and analytics.
		mPager.setOffscreenPageLimit(adapter.getCount() - 1);
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				updateMenu(position);
				sMessage.postAll(
					MessageType.MAIN_PAGE_CHANGE,
					new MainPageChangeData(position, mPrevPageIndex));
				
				mPrevPageIndex = position;
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The page-change listener does not fire for the initial page, so page 0 is marked by
		// hand.
		updateMenu(0);
		
		initProfileView();

		// The splash is hidden only after the pager and profile views exist, so the user never
		// sees a half-built screen.
		if (mSplashView.getVisibility() == View.VISIBLE) {
			mSplashView.setVisibility(View.GONE);
		}
		
		// Posted rather than called directly, so onInitCompleted runs after the current message
		// finishes and the pager is attached.
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				onInitCompleted();
			}
		});
	}

	/**
	 * Shows only the header that belongs to the selected page; pages other than contacts, chats
	 * and advice leave all three hidden. It marks the matching menu entry selected, sets the
	 * title, and reports a screen view when a tracker exists.
	 */
	private void updateMenu(int position) {
		rl_contacts_header	.setVisibility(View.INVISIBLE);
		rl_chats_header			.setVisibility(View.INVISIBLE);
		rl_advice_header		.setVisibility(View.INVISIBLE);
		
		if (position == Constants.MAIN_PAGE_CONTACTS) {
			rl_contacts_header.setVisibility(View.VISIBLE);
		} else if (position == Constants.MAIN_PAGE_CHATS) {
			rl_chats_header.setVisibility(View.VISIBLE);
		} else if (position == Constants.MAIN_PAGE_ADVICE) {
			rl_advice_header.setVisibility(View.VISIBLE);
			rl_advice_header	.setEnabled(false);
		}
		
		int count = mMenuList.size();
		for (int i = 0; i < count; i++) {
			MainMenuViewData data = mMenuList.get(i);
			
			if (position == i) {
				data.containerView.setSelected(true);
				txt_title.setText(data.title);
				
			} else {
				data.containerView.setSelected(false);
			}
		}
		
		if (mTracker != null
		&& mPager != null) {
			// The current item, not the position argument, picks the view, so at init this reads
			// whatever page mPager reports.
			String tagName = "main_view_" + mPager.getCurrentItem();
			BaseView view = (BaseView) mPager.findViewWithTag(tagName);
			if(view != null) {
				String screenName = mResourceHelper.getScreenName(view.getClass());
				// "&cd" is the analytics screen-name field; the app-view hit that follows is
				// recorded under that screen.
				mTracker.set("&cd", screenName);
				mTracker.send(MapBuilder.createAppView().build());
			}
		}
		
	}
	
	/**
	 * Indexes at or past the menu list size are ignored, which drops badge updates that arrive
	 * before initMain has filled the list.
	 */
	private void updateMenuBadge(int position, String text) {
		if (position < mMenuList.size()) {
			MainMenuViewData data = mMenuList.get(position);
			if (TextUtils.isEmpty(text)) {
				data.badgeView.setVisibility(View.INVISIBLE);
			} else {
				data.badgeView.setText(text);
				data.badgeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Notifies the network layer once. Every call then tries the pending push intent, and only
	 * when none was acted on does it land on the advice page without animation.
	 */
	private void onInitCompleted() {
		if (!mIsInitMainCompleted) {
			mIsInitMainCompleted = true;
			sNetwork.onMainInitCompleted();
		}
		
		if (!processPushIntent()) {
			mPager.setCurrentItem(Constants.MAIN_PAGE_ADVICE, false);
		}
	}

	/* ========== profile ========== */
	
	View rl_profile_container;
	View rl_profile;
	
	/**
	 * The overlay starts hidden; tapping the container backdrop closes it because the container
	 * shares the close handling in mClickListener.
	 */
	private void initProfileView() {
		rl_profile_container = findViewById(R.id.rl_profile_container);
		rl_profile = findViewById(R.id.rl_profile);
		
		rl_profile_container.setOnClickListener(mClickListener);
		rl_profile_container.setVisibility(View.GONE);
		
		findViewById(R.id.btn_profile_close).setOnClickListener(mClickListener);
		findViewById(R.id.rl_profile_write).setOnClickListener(mClickListener);
		findViewById(R.id.rl_profile_view).setOnClickListener(mClickListener);
		findViewById(R.id.btn_profile_block).setOnClickListener(mClickListener);
		findViewById(R.id.btn_profile_favorite).setOnClickListener(mClickListener);
		findViewById(R.id.ll_profile_myrank).setOnClickListener(mClickListener);
	}
	
	/**
	 * Hiding also clears the tag, so later clicks see no friend and responseGetProfile drops
	 * answers for a profile that is no longer open.
	 */
	private void showProfile(boolean show) {
		if (show) {
			rl_profile_container.setVisibility(View.VISIBLE);
		} else {
			rl_profile_container.setVisibility(View.GONE);
			rl_profile_container.setTag(null);
		}
	}
	
	/**
	 * Fills the overlay from a FriendData sent with MAIN_SHOW_PROFILE. If a stored room already
	 * matches the friend's ipn, email and some_id, the short write label and the view button are
	 * shown; otherwise the long label shows and the view button is removed.
	 */
	private void onShowProfile(FriendData friend) {
		TextView txt_profile_write = (TextView) findViewById(R.id.txt_profile_write);
		View rl_profil_view = findViewById(R.id.rl_profile_view);
		RoomDAO dao = sDb.getRoomDAO();
		RoomModel model = dao.get(friend.getIpn(), friend.getEmail(), friend.some_id);
		if (model != null) {
			txt_profile_write.setText(getString(R.string.contact_profile_button_write_short));
			rl_profil_view.setVisibility(View.VISIBLE);
		} else {
			txt_profile_write.setText(getString(R.string.contact_profile_button_write));
			rl_profil_view.setVisibility(View.GONE);
		}
		
		TextView txt_name = (TextView) findViewById(R.id.txt_profile_name);
		txt_name.setText(friend.call_name);
		
		String address = null;
		// The address line prefers the phone number formatted with the user's country code, then
		// the email, then an empty string; it is hidden for someid_flag 1.
		if (!TextUtils.isEmpty(friend.getIpn())) {
			String countryCode = UserManager.getInstance().getCountryCode();
			String text = StringUtils.getPhoneNumberString(
				friend.getIpn(),
				countryCode);
			address = text;
			
		} else if (!TextUtils.isEmpty(friend.getEmail())) {
			address = friend.getEmail();
		} else {
			address = "";
		}
		
		TextView txt_phone = (TextView) findViewById(R.id.txt_profile_phone);
		txt_phone.setText(address);
		if (friend.someid_flag == 1) {
			txt_phone.setVisibility(View.GONE);
		} else {
			txt_phone.setVisibility(View.VISIBLE);
		}
		
		Button btn_profile_favorite = (Button) findViewById(R.id.btn_profile_favorite);
		// The favorite and block buttons show the stored flags as selected state, where 1 means
		// set.
		btn_profile_favorite.setSelected(friend.favorite_flag == 1);
		
		Button btn_profile_block = (Button) findViewById(R.id.btn_profile_block);
		btn_profile_block.setSelected(friend.block_flag == 1);
		
		// The tag must be set before the overlay shows, because every overlay action reads the
		// friend from it.
		rl_profile_container.setTag(friend);
		showProfile(true);
		
		// The rank area stays hidden until responseGetProfile fills it, and a profile request goes
		// out only for friends with someid_flag 0.
		findViewById(R.id.rl_profile_rank).setVisibility(View.INVISIBLE);
		// 프로파일 조회 (요청)
		if (friend.someid_flag == 0) {
			requestGetProfile(friend);
		}
	}
	
	/**
	 * Reads the question number that responseGetProfile stored as the rank button's tag. Once
	 * voting has started it opens the rank screen for that number; otherwise it sends a smooth
	 * move to page 3.
	 */
	private void showMyRank() {
		View ll_profile_myrank = findViewById(R.id.ll_profile_myrank);
		int number = (Integer) ll_profile_myrank.getTag();
		if(sUser.isVoteStartComplete()){
			Intent rankIntent = new Intent(this, VoteRankActivity.class);
			rankIntent.putExtra("gameNumber", number);
			startActivity(rankIntent);
		} else {
			sMessage.send(
					MessageType.MAIN_SMOOTH_MOVE_PAGE, Integer.valueOf(3),
					MainActivity.class);
		}
	}
	
	/**
	 * Asks for confirmation with an HTML-formatted message that includes the friend's name. Only
	 * the button that reports which == 1 sends the block action and closes the overlay; any other
	 * choice leaves it open.
	 */
	private void doBlock() {
		final FriendData friend = (FriendData) rl_profile_container.getTag();
		if (friend != null) {
			CommonDialog dialog = new CommonDialog(this);
			
			String message = getString(R.string.contact_profile_block_text, friend.call_name);
			Spanned msg = Html.fromHtml(message);
			SpannableString spannableMessage = new SpannableString(msg);
			dialog.setSpannableMessage(spannableMessage);
			dialog.setDefaultButtonText();
			dialog.setOnDialogListener(new OnDialogListener() {
				@Override
				public void onClick(int which) {
					switch (which) {
					case 1:
						sMessage.send(MessageType.CONTACTS_BLOCK_CLICK, friend, ContactsView.class);
						showProfile(false);
						break;
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Restores the advice header's full opacity and removes the overlay view drawn over the advice
	 * area.
	 */
	private void onEnableAdvice() {
		rl_advice_header.setAlpha(1);
		
		findViewById(R.id.v_advice_overay).setVisibility(View.GONE);
	}
	
	private void onShowLoading(String message) {
		showLoading(message);
	}
	
	private void onHideLoading() {
		hideLoading();
	}
	
	/**
	 * False when no room is current. Because equals(null) is false, a null roomId never counts as
	 * entered.
	 */
	public boolean isEnteredRoom(String roomId) {
		String currentRoomId = sData.getCurrentRoomId();
		return !TextUtils.isEmpty(currentRoomId)
			&& currentRoomId.equals(roomId);
	}
	
	public boolean isEnteredBoard(String boardId) {
		String currentBoardId = sData.getCurrentBoardId();
		return !TextUtils.isEmpty(currentBoardId)
			&& currentBoardId.equals(boardId);
	}
	
	/* ========== push ========== */
	
	private void initPush() {
		// When sData.isChina() is true, JPush is started and registered; otherwise JPush is
		// stopped and GCM is used.
		boolean useJPush = sData.isChina();
		
		initJPush(useJPush);
		
		if (useJPush) {
			registerJPush();
		} else {
			registerGCM();
		}
	}
	
	/**
	 * Device and manifest check failures are swallowed so registration still proceeds. An existing
	 * id is forwarded as PUSH_REGISTERED right away; an empty id starts a registration whose
	 * result is not handled in this method.
	 */
	private void registerGCM() {
		// Make sure the device has the proper dependencies.
		try {
			GCMRegistrar.checkDevice(getBaseContext());
			GCMRegistrar.checkManifest(getBaseContext());
		} catch (UnsupportedOperationException e) {
		}
		
		String registerId = GCMRegistrar.getRegistrationId(getBaseContext());
		if (TextUtils.isEmpty(registerId)) {
			GCMRegistrar.register(
				getBaseContext(),
				getString(R.string.google_project_id));
		} else {
			// The constructor flag is true here and false in registerJPush, so the receiver can
			// tell the two registration paths apart.
			PushRegisteredData args = new PushRegisteredData(true);
			args.registeredId = registerId;
			
			sMessage.send(MessageType.PUSH_REGISTERED, args, UIApplication.class);
		}
	}
	
	private void registerJPush() {
		// The JPush id is forwarded as it is, even when empty.
		String registerId = JPushInterface.getRegistrationID(getApplicationContext());
		PushRegisteredData args = new PushRegisteredData(false);
		args.registeredId = registerId;
		
		sMessage.send(MessageType.PUSH_REGISTERED, args, UIApplication.class);
	}
	
	/**
	 * Using JPush means initializing it and resuming it if stopped. Not using it means stopping it
	 * only if it is still running, so repeated calls do not toggle it needlessly.
	 */
	private void initJPush(boolean use) {
		Context context = getApplicationContext();
		if (use) {
			JPushInterface.setDebugMode(false);
			JPushInterface.init(context);
			if(JPushInterface.isPushStopped(context)) JPushInterface.resumePush(context);
		} else {
			if(!JPushInterface.isPushStopped(context)) JPushInterface.stopPush(context);
		}
	}
	
	/**
	 * Parses the pending intent's "data" string extra as JSON. Missing or malformed data yields
	 * false. The intent is cleared in every case once present. The return value tells callers
	 * whether the push moved the UI.
	 */
	private boolean processPushIntent() {
		JSONObject json = null;
		
		Intent i = mPushIntent;
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
				String data = extras.getString("data");
				if (!TextUtils.isEmpty(data)) {
					try {
						json = new JSONObject(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			mPushIntent = null;
		}
		
		return json != null ? processPushIntent(json) : false;
	}
	
	/**
	 * Acts only for registered users. It reads the push code "t", the room "r", and the board
	 * "id", falling back to "pid". Missing keys stay null, which also makes the entered-room and
	 * entered-board checks false. Returns true when a page move was triggered, so onInitCompleted
	 * skips its default advice page.
	 */
	private boolean processPushIntent(JSONObject json) {
		boolean hasPreference = false;
		
		if (json != null) {
			if (sUser.isRegistered()) {
				String type = null;
				String roomId = null;
				String boardId = null;
				try {
					if (json.has("t")) {
						type = json.getString("t");
					}
					if (json.has("r")) {
						roomId = json.getString("r");
					}
					if (json.has("id")) {
						boardId = json.getString("id");
					} else if (json.has("pid")) {
						boardId = json.getString("pid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				boolean isEnteredRoom = isEnteredRoom(roomId);
				boolean isEnteredBoard = isEnteredBoard(boardId);
				// Counts as the main activity when it is alone on the stack; otherwise
				// sStack.finishAll(1) runs before switching pages.
				boolean isMainActivity = sStack.getActivityCount() == 1;
				
				if ("an".equalsIgnoreCase(type)
				|| "sc".equalsIgnoreCase(type)
				|| "ac".equalsIgnoreCase(type)
				|| "ag".equalsIgnoreCase(type)
				|| "ss".equalsIgnoreCase(type)
				|| "awe".equalsIgnoreCase(type)
				|| "awes".equalsIgnoreCase(type)
				|| "awr".equalsIgnoreCase(type)
				|| "awrs".equalsIgnoreCase(type)
				|| "dre".equalsIgnoreCase(type)
				|| "drr".equalsIgnoreCase(type)
				|| "bc".equalsIgnoreCase(type)
				|| "blc".equalsIgnoreCase(type)
				|| "l".equalsIgnoreCase(type)) {
					// For chat-room codes nothing happens if the user is already in that room, and
					// the method returns false.
					if (!isEnteredRoom) {
						// activity stack 비우고 CHATS LIST로 이동 후
						if (!isMainActivity) {
							sStack.finishAll(1);
						}
						sMessage.send(
							MessageType.CHAT_ROOM_PUSH_JOIN, roomId,
							ChatsView.class);
						hasPreference = true;
						
						// 해당 ROOM 들어갈 수 있도록
						int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
						mRootView.postDelayed(new Runnable() {
							@Override
							public void run() {
								sMessage.post(
									MessageType.MAIN_MOVE_PAGE, Integer.valueOf(1),
									MainActivity.class);
							}
						}, delay);
					}
				} else {
					if ("dc".equalsIgnoreCase(type)) {
						// activity stack 비우고 CONTACTS LIST로 이동 후
						if (!isMainActivity) {
							sStack.finishAll(1);
						}
						sMessage.send(
							MessageType.MAIN_MOVE_PAGE, Integer.valueOf(0),
							MainActivity.class);
						hasPreference = true;
					} else if ("dn".equalsIgnoreCase(type)) {
						// activity stack 비우고 탐색 LIST로 이동 후
						if (!isMainActivity) {
							sStack.finishAll(1);
						}
						sMessage.send(
							MessageType.MAIN_MOVE_PAGE, Integer.valueOf(1),
							MainActivity.class);
						hasPreference = true;
					} else if ("ig".equalsIgnoreCase(type)) {
						// activity stack 비우고 Vote로 이동
						if (!isMainActivity) {
							sStack.finishAll(1);
						}
						sMessage.send(
							MessageType.MAIN_MOVE_PAGE, Integer.valueOf(3),
							MainActivity.class);
						hasPreference = true;
					} else if (("bbs_acc".equalsIgnoreCase(type)
						   || "bbs_acl".equalsIgnoreCase(type)
						   || "bbs_r".equalsIgnoreCase(type)
						   || "bbs_rr".equalsIgnoreCase(type)
						   || "bbs_p".equalsIgnoreCase(type)) && !isEnteredBoard) {
						if (!isMainActivity) {
							sStack.finishAll(1);
						}
						sMessage.send(
							MessageType.ADVICE_PUSH_JOIN, boardId,
							AdviceView.class);
						sMessage.send(
							MessageType.MAIN_MOVE_PAGE, Integer.valueOf(2),
							MainActivity.class);
						hasPreference = true;
					}
				}
			}
		}
		
		return hasPreference;
	}
	
	/**
	 * Maps a received push to a list reload. If "t" is missing, getString throws, type stays null
	 * and nothing happens. If only "r" is missing, type is already set and the reload still goes
	 * out. Chat codes reload the chats list, "dn" reloads the discover list, and other codes do
	 * nothing.
	 */
	private void processPushReceived(PushReceivedData args) {
		if (args != null) {
			JSONObject data = null;
			String type = null;
			String roomId = null;
			try {
				data = args.data;
				type = data.getString("t");
				roomId = data.getString("r");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// 모든 푸시 왔을때
			if (type != null) {
				// 답변 (메세지)
				if ("sc".equalsIgnoreCase(type)) {
					sMessage.post(MessageType.CHATS_LIST_RELOAD,
						null,
						ChatsView.class);
				} else if("an".equalsIgnoreCase(type)
				|| "sc".equalsIgnoreCase(type)
				|| "ac".equalsIgnoreCase(type)
				|| "ag".equalsIgnoreCase(type)
				||	"ss".equalsIgnoreCase(type)
				||	"awe".equalsIgnoreCase(type)
				||	"awes".equalsIgnoreCase(type)
				||	"awr".equalsIgnoreCase(type)
				||	"awrs".equalsIgnoreCase(type)
				||	"dre".equalsIgnoreCase(type)
				||	"drr".equalsIgnoreCase(type)
				||	"bc".equalsIgnoreCase(type)
				||	"blc".equalsIgnoreCase(type)
				|| "l".equalsIgnoreCase(type)
				|| "dc".equalsIgnoreCase(type)) {
					sMessage.post(MessageType.CHATS_LIST_RELOAD,
						null,
						ChatsView.class);
				} else if("dn".equalsIgnoreCase(type)) {
					sMessage.post(MessageType.DISCOVER_LIST_RELOAD,
						null,
						ChatsView.class);
				}
			}
		}
	}
	
	/**
	 * Turns a new-message notification into a system notification. System messages never notify,
	 * and neither does a message the user is already seeing in the foreground. A room_id and
	 * chatter_id pair found in the room table returns early. Otherwise a notification is shown
	 * with the code "sc" and the room id, so tapping it goes through processPushIntent into that
	 * room.
	 */
	private void processNewChatMessageNotification(SC_NEW_CHAT_MSG_NOTI res) {
		final ChatData data = new ChatData();
		data.msg_index = res.msg_index;
		data.msg.disp_name = res.msg.disp_name;
		data.msg.profile_image = res.msg.profile_image;
		data.msg.msg = res.msg.msg;
		data.msg.ts = res.msg.ts;
		data.msg.room_id = res.msg.room_id;
		data.msg.chatter_id = res.msg.chatter_id;
		data.msg.system_msg = res.msg.system_msg;
		
		if(res.msg.system_msg == null) {
			boolean isEnteredRoom = isEnteredRoom(res.msg.room_id);
			boolean isForeground = sApp.IsForeground();
			
			if (!isEnteredRoom || !isForeground) {
				if (!TextUtils.isEmpty(res.msg.room_id)
				&& !TextUtils.isEmpty(res.msg.chatter_id)) {
					RoomDAO roomDAO = sDb.getRoomDAO();
					if (roomDAO.isExist(res.msg.room_id, res.msg.chatter_id)) {
						return;
					}
				}
				
				String message = CommonUtils.getNewChatMessage(getBaseContext(), res.msg, true);
				if (!TextUtils.isEmpty(message)) {
					final PushReceivedData args = new PushReceivedData(getBaseContext(), false);
					args.message = message;
					
					JSONObject json = new JSONObject();
					try {
						json.put("t", "sc");
						json.put("r", res.msg.room_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					args.data = json;
					
					sApp.showNotification(args, false);
				}
			}
		}
	}
	
	
	/* ========== notification ========== */
	
	private NotificationResult processAnonymousContactToRealNameNoti(
		SC_ANONYMOUS_CONTACT_TO_REAL_NAME_NOTI noti, boolean isMyAction, NotificationResult result) {
		// Parses room_info into RoomData by reflection and upserts the room by id, with the update
		// time taken from invite_time; lastIndex and readIndex are stored as 0.
		result.pushType = "an"; // GCM 푸시 타입 정의

		String roomInfo = noti.room_info.toString();
		RoomData data = new RoomData();
		ReflectionUtils.jsonToObject(data, roomInfo);
		
		if (!TextUtils.isEmpty(data.room_id)) {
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
			
			// The same room id is updated rather than inserted, so a repeated notification does
			// not create a second row.
			RoomModel oldModel = roomDAO.get(model.roomId);
			if (oldModel != null) {
				roomDAO.update(model);
			} else {
				roomDAO.insert(model);
			}
			
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}

		return result;
	}
	
	/**
	 * accept_or_block 0 means accepted: the code is "ac", and enteredRoom lets processNotification
	 * suppress the alert when the user is in that room. The stored room JSON and status become
	 * invite_accepted. Any other value uses "dc" and deletes the room; only that branch sends
	 * CHATS_LIST_REFRESH.
	 */
	private NotificationResult processAcceptChatNoti(
		SC_ACCEPT_CHAT_NOTI noti, boolean isMyAction, NotificationResult result) {
		
		RoomDAO roomDAO = sDb.getRoomDAO();
		RoomModel model = roomDAO.get(noti.room_id);
		
		if (noti.accept_or_block == 0) {
			result.pushType = "ac"; // GCM 푸시 타입 정의
			result.enteredRoom = noti.room_id;
			
			if (model != null) {
				RoomData room = model.toData();
				room.room_status = "invite_accepted";
				room.invite_time = noti.ts;
				
				model.data = ReflectionUtils.objectToJson(room);
				model.status = room.room_status;
				roomDAO.update(model);
			}
		} else {
			result.pushType = "dc"; // GCM 푸시 타입 정의
			
			if (model != null) {
				roomDAO.delete(noti.room_id);
				
				sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
			}
		}
		
		return result;
	}
	
	/**
	 * Never shows an alert; a known room gets the status "chat_stayed" and the chats list
	 * refreshes.
	 */
	private NotificationResult processStayChatRoomNoti(
		SC_STAY_CHAT_ROOM_NOTI noti, boolean isMyAction, NotificationResult result) {
		
		result.isShow = false;
		
		RoomDAO roomDAO = sDb.getRoomDAO();
		RoomModel model = roomDAO.get(noti.room_id);
		if (model != null) {
			// 채팅방 유지 처리
			roomDAO.updateStatus(noti.room_id, "chat_stayed");
			
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}
		
		return result;
	}
	
	/**
	 * Never alerts. A room_type 1 room becomes invite_accepted. A room_type 2 room gets the new
	 * member appended, and member_count is recomputed from the array, so 3 members become 4;
	 * enter_flag and enter_time are set when it was the user's own entry.
	 */
	private NotificationResult processEnterChatRoomNoti(
		SC_ENTER_CHAT_ROOM_NOTI noti, boolean isMyAction, NotificationResult result) {
		
		result.isShow = false;
		
		RoomDAO roomDAO = sDb.getRoomDAO();
		RoomModel model = roomDAO.get(noti.room_id);
		if (model != null) {
			RoomData room = model.toData();
			
			if (room.room_type == 1) {
				roomDAO.updateStatus(noti.room_id, "invite_accepted");
			} else if (room.room_type == 2) {
				if (!TextUtils.isEmpty(room.members)) {
					JSONArray members = null;
					try {
						members = new JSONArray(room.members);
					} catch (JSONException e) {}
					// Unparseable members JSON returns null, which processNotification treats as
					// nothing to show, and no refresh is sent.
					if (members == null) {
						return null;
					}
					
					try {
						JSONObject member = new JSONObject();
						member.put("chatter_id", noti.chatter_id);
						member.put("nick_name", noti.disp_name);
						member.put("nick_image", noti.profile_image);
						members.put(member);
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
					
					room.member_count = members.length();
					if (isMyAction) {
						room.enter_flag = 1;
						room.enter_time = noti.ts;
					}
					
					model.data = ReflectionUtils.objectToJson(room);
					roomDAO.update(model);
				}
			}
			
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}
		
		return result;
	}
	
	/**
	 * The user's own leave is silent. Someone else's leave sets enteredRoom, so the alert is
	 * suppressed while the user views that room. A 1:1 room is deleted either way; a group is
	 * deleted on the user's own leave, and otherwise the leaver is filtered out of members.
	 */
	private NotificationResult processLeaveChatRoomNoti(
		SC_LEAVE_CHAT_ROOM_NOTI noti, boolean isMyAction, NotificationResult result) {
		
		if (isMyAction) {
			result.isShow = false;
		} else {
			result.enteredRoom = noti.room_id;
		}
		
		RoomDAO roomDAO = sDb.getRoomDAO();
		RoomModel model = roomDAO.get(noti.room_id);
		if (model != null) {
			RoomData room = model.toData();
			
			if (room.room_type == 1) {
				// 1:1
				roomDAO.delete(noti.room_id);

			} else if (room.room_type == 2) {
				// 그룹
				if (isMyAction) {
					roomDAO.delete(noti.room_id);
				} else {
					if (!TextUtils.isEmpty(room.members)) {
						JSONArray members = null;
						try {
							members = new JSONArray(room.members);
						} catch (JSONException e) {}
						if (members == null) {
							return null;
						}
						
						// room 에서 나간 사람 item 삭제
						JSONArray newMembers = new JSONArray();
						// Rebuilds members without the leaver: [A,B,C] with B leaving becomes
						// [A,C] and member_count 2. Entries with an empty chatter_id are kept,
						// while entries that throw on getString are dropped because put is never
						// reached.
						for (int i = 0; i < members.length(); i++) {
							try {
								JSONObject member = members.getJSONObject(i);
								if (member != null) {
									String chatterId = member.getString("chatter_id");
									if (TextUtils.isEmpty(chatterId)
									||	!chatterId.equals(noti.chatter_id)) {
										newMembers.put(member);
									}
								}	
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						room.members = newMembers.toString();
						room.member_count = newMembers.length();
						
						model.data = ReflectionUtils.objectToJson(room);
						roomDAO.update(model);
					}
				}
			}
			
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}
		
		return result;
	}
	
	/**
	 * Never alerts; a reported room is deleted locally and the list refreshed only if it was
	 * stored.
	 */
	private NotificationResult processBlameChatRoomNoti(
		SC_BLAME_CHAT_ROOM_NOTI noti, boolean isMyAction, NotificationResult result) {
		result.isShow = false;
		
		RoomDAO roomDAO = sDb.getRoomDAO();
		RoomModel model = roomDAO.get(noti.room_id);
		if (model != null) {
			roomDAO.delete(noti.room_id);
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}
		
		return result;
	}
	
	/**
	 * Alerts with code "ag" only when force_display_text is 1. The room is upserted the same way
	 * as in the invite handler, with the update time taken from members_change_time.
	 */
	private NotificationResult processCreateAnonyGroupChatRoomNoti(
		SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI noti, boolean isMyAction, NotificationResult result) {
		if (noti.force_display_text == 1) {
			result.isShow = true;
			result.pushType = "ag"; // GCM 푸시 타입 정의
		} else {
			result.isShow = false;
		}
		
		String roomInfo = noti.room_info.toString();
		RoomData data = new RoomData();
		ReflectionUtils.jsonToObject(data, roomInfo);
		if (!TextUtils.isEmpty(data.room_id)) {
			data.updateTime = data.members_change_time;
			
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
			
			RoomModel oldModel = roomDAO.get(model.roomId);
			if (oldModel != null) {
				roomDAO.update(model);
			} else {
				roomDAO.insert(model);
			}
			
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}
		
		return result;
	}
	
	/**
	 * Uses code "ag" and stays silent for the user's own action; the room is upserted by id with
	 * members_change_time as the update time.
	 */
	private NotificationResult processInviteNoti(
		SC_INVITE_NOTI noti, boolean isMyAction, NotificationResult result) {
		result.pushType = "ag"; // GCM 푸시 타입 정의
		
		if (isMyAction) {
			result.isShow = false;
		}
		
		String roomInfo = noti.room_info.toString();
		RoomData data = new RoomData();
		ReflectionUtils.jsonToObject(data, roomInfo);
		if (!TextUtils.isEmpty(data.room_id)) {
			data.updateTime = data.members_change_time;
			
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
			
			RoomModel oldModel = roomDAO.get(model.roomId);
			if (oldModel != null) {
				roomDAO.update(model);
			} else {
				roomDAO.insert(model);
			}
			
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}
		
		return result;
	}
	
	/**
	 * Never alerts. Only the room_image and room_title keys of change_list are copied, and a
	 * JSONException on the image stops the title from being read. The room is saved and the list
	 * refreshed either way.
	 */
	private NotificationResult processChangeRoomInfoNoti(
		SC_CHANGE_ROOM_INFO_NOTI noti, boolean isMyAction, NotificationResult result) {
		result.isShow = false;
		
		RoomDAO roomDAO = sDb.getRoomDAO();
		RoomModel model = roomDAO.get(noti.room_id);
		if (model != null && noti.change_list != null) {
			RoomData room = model.toData();
			
			try {
				if (noti.change_list.has("room_image")) {
					room.room_image = noti.change_list.getString("room_image");
				}
				if (noti.change_list.has("room_title")) {
					room.room_title = noti.change_list.getString("room_title");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			model.data = ReflectionUtils.objectToJson(room);
			roomDAO.update(model);
			
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}
		
		return result;
	}
	
	/**
	 * Never alerts. Finds the member whose chatter_id matches and copies nick_name and nick_image
	 * when present; unparseable members returns null, and an empty members string skips the save
	 * but still refreshes.
	 */
	private NotificationResult processChangeMyInfoNoti(
		SC_CHANGE_MY_INFO_NOTI noti, boolean isMyAction, NotificationResult result) {
		result.isShow = false;
		
		RoomDAO roomDAO = sDb.getRoomDAO();
		RoomModel model = roomDAO.get(noti.room_id);
		if (model != null) {
			RoomData room = model.toData();
			
			if (!TextUtils.isEmpty(room.members)) {
				JSONArray members = null;
				try {
					members = new JSONArray(room.members);
				} catch (JSONException e) {}
				if (members == null) {
					return null;
				}
				
				for (int i = 0; i < members.length(); i++) {
					try {
						JSONObject member = members.getJSONObject(i);
						if (member != null) {
							String chatterId = member.getString("chatter_id");
							if (!TextUtils.isEmpty(chatterId)
							&&	chatterId.equals(noti.chatter_id)) {
								if (noti.change_list.has("nick_name")) {
									member.put("nick_name", noti.change_list.getString("nick_name"));
								}
								if (noti.change_list.has("nick_image")) {
									member.put("nick_image", noti.change_list.getString("nick_image"));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				room.members = members.toString();
				model.data = ReflectionUtils.objectToJson(room);
				roomDAO.update(model);
			}
			
			sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
		}
		
		return result;
	}
	
	/**
	 * Deleted-message notifications never produce an alert.
	 */
	private NotificationResult processDeleteMsgNoti(
		SC_DELETE_MSG_NOTI noti, boolean isMyAction, NotificationResult result) {
		result.isShow = false;
		
		return result;
	}
	
	/**
	 * Screenshot attempts alert with code "ss", except when the user caused them.
	 */
	private NotificationResult processTryShotScreenNoti(
		SC_TRY_SHOT_SCREEN_NOTI noti, boolean isMyAction, NotificationResult result) {
		result.pushType = "ss"; // GCM 푸시 타입 정의
		
		if (isMyAction) {
			result.isShow = false;
		}
		
		return result;
	}
	
	/**
	 * Alerts with code "dn" and reloads the discover list one second later (1 * 1000 ms).
	 */
	private NotificationResult processDelegateContactNoti(
		SC_DELEGATE_CONTACT_NOTI noti, boolean isMyAction, NotificationResult result) {
		result.pushType = "dn"; // GCM 푸시 타입 정의
		
		mRootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				sMessage.send(MessageType.DISCOVER_LIST_RELOAD,
					null,
					ChatsView.class);
			}
		}, 1 * 1000);
		
		return result;
	}
	
	/**
	 * Only the two reply types are shown, as "bbs_r" or "bbs_rr"; any other type returns null.
	 * Alerts from the user's own temp session, or for the board currently open, are also dropped.
	 */
	private NotificationResult processBbsPostReplyNoti(
		BBS_POST_REPLY_NOTI noti, boolean isMyAction, NotificationResult result) {
		if ("bbs_post_reply".equals(noti.type)) {
			result.pushType = "bbs_r"; // GCM 푸시 타입 정의
		} else if ("bbs_post_reply_to_repliers".equals(noti.type)) {
			result.pushType = "bbs_rr"; // GCM 푸시 타입 정의
		} else {
			return null;
		}
		result.postId = noti.post_id;
		
		// 본인 장본 상담은 푸시 안 보여줌
		if (!TextUtils.isEmpty(noti.temp_session_id)) {
			String tempSession = sNetwork.getTempSessionId();
			if (noti.temp_session_id.equals(tempSession)) {
				return null;
			}
		}
		// 진입한 게시판이면 푸시 안 보여줌
		if (isEnteredBoard(noti.post_id)) {
			return null;
		}
		
		return result;
	}
	
	/**
	 * Cheer-up and like actions map to "bbs_acc" and "bbs_acl"; other types and the user's own
	 * temp session return null. There is no entered-board check here.
	 */
	private NotificationResult processBbsActionNoti(
		BBS_ACTION_NOTI noti, boolean isMyAction, NotificationResult result) {
		if ("bbs_action_cheer_up".equals(noti.type)) {
			result.pushType = "bbs_acc"; // GCM 푸시 타입 정의
		} else if ("bbs_action_like".equals(noti.type)) {
			result.pushType = "bbs_acl"; // GCM 푸시 타입 정의
		} else {
			return null;
		}
		result.postId = noti.pid;
		
		// 본인 장본 상담은 푸시 안 보여줌
		if (!TextUtils.isEmpty(noti.temp_session_id)) {
			String tempSession = sNetwork.getTempSessionId();
			if (noti.temp_session_id.equals(tempSession)) {
				return null;
			}
		}
		
		return result;
	}
	
	/**
	 * A type other than "bbs_post" keeps pushType unset but still returns the result, so the alert
	 * shows without tap data.
	 */
	private NotificationResult processBbsPostNoti(
		BBS_POST_NOTI noti, boolean isMyAction, NotificationResult result) {
		if ("bbs_post".equals(noti.type)) {
			result.pushType = "bbs_p"; // GCM 푸시 타입 정의
		}
		result.postId = noti.uid;
		
		// 본인 장본 상담은 푸시 안 보여줌
		if (!TextUtils.isEmpty(noti.temp_session_id)) {
			String tempSession = sNetwork.getTempSessionId();
			if (noti.temp_session_id.equals(tempSession)) {
				return null;
			}
		}
		
		return result;
	}
	
	/**
	 * The file-transfer handlers only silence the alert when the user started the action.
	 */
	private NotificationResult processFileStartUploadNoti(
		P2P_START_UPLOAD_FILE_NOTI noti, boolean isMyAction, NotificationResult result) {
		
		if (isMyAction) {
			result.isShow = false;
		}
		
		return result;
	}
	
	private NotificationResult processFileTryDownloadNoti(
		P2P_TRY_DOWNLOAD_FILE_NOTI noti, boolean isMyAction, NotificationResult result) {
		
		if (isMyAction) {
			result.isShow = false;
		}
		
		return result;
	}
	
	private NotificationResult processFileBeginDownloadNoti(
		P2P_BEGIN_DOWNLOAD_FILE_NOTI noti, boolean isMyAction, NotificationResult result) {
		
		if (isMyAction) {
			result.isShow = false;
		}
		
		return result;
	}
	
	/**
	 * Returns the result unchanged, so this notification follows whatever isShow the fresh result
	 * holds.
	 */
	private NotificationResult processFileFinishDownloadNoti(
		P2P_FINISH_DOWNLOAD_FILE_NOTI noti, boolean isMyAction, NotificationResult result) {
		
		return result;
	}
	
	/**
	 * Never alerts; the talk message is handed to sFilePeer for the file transfer to process.
	 */
	private NotificationResult processP2pTalkNoti(
		P2P_TALK_NOTI noti, boolean isMyAction, NotificationResult result) {
		result.isShow = false;
		
		sFilePeer.onFileMessage(noti);
		
		return result;
	}
	
	/**
	 * isMyAction is true when the local room table has a row matching both the notification's
	 * room_id and chatter_id. Each handler may edit and return the result, or return null to
	 * suppress it. Types with no handler, including P2P_UPDATE_FILE_TRANSFER_STATE_NOTI, keep the
	 * freshly built result.
	 */
	private void processNotification(BaseTcpNotification noti) {
		String message = noti.msg;
		String roomId = noti.room_id;
		
		boolean isMyAction = false;
		if (!TextUtils.isEmpty(noti.room_id)
		&& !TextUtils.isEmpty(noti.chatter_id)) {
			RoomDAO roomDAO = sDb.getRoomDAO();
			if (roomDAO.isExist(noti.room_id, noti.chatter_id)) {
				isMyAction = true;
			}
		}
		
		NotificationResult result = new NotificationResult();

		if (noti instanceof SC_ANONYMOUS_CONTACT_TO_REAL_NAME_NOTI) {
			result = processAnonymousContactToRealNameNoti(
				(SC_ANONYMOUS_CONTACT_TO_REAL_NAME_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_ACCEPT_CHAT_NOTI) {
			result = processAcceptChatNoti(
				(SC_ACCEPT_CHAT_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_STAY_CHAT_ROOM_NOTI) {
			result = processStayChatRoomNoti(
				(SC_STAY_CHAT_ROOM_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_ENTER_CHAT_ROOM_NOTI) {
			result = processEnterChatRoomNoti(
				(SC_ENTER_CHAT_ROOM_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_LEAVE_CHAT_ROOM_NOTI) {
			result = processLeaveChatRoomNoti(
				(SC_LEAVE_CHAT_ROOM_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_BLAME_CHAT_ROOM_NOTI) {
			result = processBlameChatRoomNoti(
				(SC_BLAME_CHAT_ROOM_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI) {
			result = processCreateAnonyGroupChatRoomNoti(
				(SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_INVITE_NOTI) {
			result = processInviteNoti(
				(SC_INVITE_NOTI) noti, isMyAction, result);
			
		} else if (noti instanceof SC_CHANGE_ROOM_INFO_NOTI) {
			result = processChangeRoomInfoNoti(
				(SC_CHANGE_ROOM_INFO_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_CHANGE_MY_INFO_NOTI) {
			result = processChangeMyInfoNoti(
				(SC_CHANGE_MY_INFO_NOTI) noti, isMyAction, result);
		} else if (noti instanceof SC_DELETE_MSG_NOTI) {
			result = processDeleteMsgNoti(
				(SC_DELETE_MSG_NOTI) noti, isMyAction, result);
			
		} else if (noti instanceof SC_TRY_SHOT_SCREEN_NOTI) {
			result = processTryShotScreenNoti(
				(SC_TRY_SHOT_SCREEN_NOTI) noti, isMyAction, result);
			
		} else if (noti instanceof SC_DELEGATE_CONTACT_NOTI) {
			result = processDelegateContactNoti(
				(SC_DELEGATE_CONTACT_NOTI) noti, isMyAction, result);
			
		} else if (noti instanceof BBS_POST_REPLY_NOTI) {
			result = processBbsPostReplyNoti(
				(BBS_POST_REPLY_NOTI) noti, isMyAction, result);
		} else if (noti instanceof BBS_ACTION_NOTI) {
			result = processBbsActionNoti(
				(BBS_ACTION_NOTI) noti, isMyAction, result);
		} else if (noti instanceof BBS_POST_NOTI) {
			result = processBbsPostNoti(
				(BBS_POST_NOTI) noti, isMyAction, result);
		} else if (noti instanceof P2P_START_UPLOAD_FILE_NOTI) {
			result = processFileStartUploadNoti(
				(P2P_START_UPLOAD_FILE_NOTI) noti, isMyAction, result);
		} else if (noti instanceof P2P_TRY_DOWNLOAD_FILE_NOTI) {
			result = processFileTryDownloadNoti(
				(P2P_TRY_DOWNLOAD_FILE_NOTI) noti, isMyAction, result);
		} else if (noti instanceof P2P_BEGIN_DOWNLOAD_FILE_NOTI) {
			result = processFileBeginDownloadNoti(
				(P2P_BEGIN_DOWNLOAD_FILE_NOTI) noti, isMyAction, result);
		} else if (noti instanceof P2P_FINISH_DOWNLOAD_FILE_NOTI) {
			result = processFileFinishDownloadNoti(
				(P2P_FINISH_DOWNLOAD_FILE_NOTI) noti, isMyAction, result);
		} else if (noti instanceof P2P_UPDATE_FILE_TRANSFER_STATE_NOTI) {
			// 전송 상태 알림은 별도 처리 없음
		} else if (noti instanceof P2P_TALK_NOTI) {
			result = processP2pTalkNoti(
				(P2P_TALK_NOTI) noti, isMyAction, result);
		}
		
		// An alert needs isShow and a non-empty message. It is skipped when the user is in
		// result.enteredRoom and the app is in the foreground.
		if (result != null && result.isShow) {
			if (!TextUtils.isEmpty(message)) {
				if (!TextUtils.isEmpty(result.enteredRoom)) {
					boolean isEnteredRoom = isEnteredRoom(result.enteredRoom);
					boolean isForeground = sApp.IsForeground();
					
					if (isEnteredRoom && isForeground) {
						return;
					}
				}
				
				PushReceivedData data = new PushReceivedData(getBaseContext(), false);
				data.message = message;
				
				// Tap data is attached only with a push code and uses the same keys
				// processPushIntent reads; an accepted chat in room R gives {"t":"ac","r":"R"}.
				if (!TextUtils.isEmpty(result.pushType)) {
					JSONObject json = new JSONObject();
					try {
						json.put("t", result.pushType);
						if (roomId != null) {
							json.put("r", roomId);
						}
						if (result.postId != null) {
							json.put("id", result.postId);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					data.data = json;
				}
				
				sApp.showNotification(data, false);
			}
		}
	}

	/* ========== etc ========== */
	
	private void requestGetProfile(FriendData friend) {
		// Targets the ipn when present, otherwise the email. The friend travels with the request
		// as extra data so responseGetProfile can check it against the profile still on screen.
		String ipnOrEmail;
		if (!TextUtils.isEmpty(friend.getIpn())) {
			ipnOrEmail = friend.getIpn();
		} else {
			ipnOrEmail = friend.getEmail();
		}
		
		SB_GET_PROFILE_REQ req = new SB_GET_PROFILE_REQ();
		req.target_ipn_email = ipnOrEmail;
		
		sNetwork.sendWithTarget(
			req,
			getClass(), SB_GET_PROFILE_ACK.class, friend);
	}

	/**
	 * Shows the friend's latest vote ranking text only if that friend's profile is still open. The
	 * match uses the ipn when the requested friend has one, otherwise the email. The rank button
	 * is placed after the text's last line when it fits.
	 */
	private void responseGetProfile(SB_GET_PROFILE_ACK res) {
		if (res.isSuccess()) {
			if (res.image_game != null) {
				VoteProfileData profile = new VoteProfileData();
				ReflectionUtils.jsonToObject(profile, res.image_game.toString());
				String question = profile.latest_voted_question_ranking_text;
				int question_no = profile.latest_voted_question_no;

				if (!TextUtils.isEmpty(question)) {
					FriendData friend = (FriendData) res.getExtraData();
					FriendData selectedFriend = (FriendData) rl_profile_container.getTag();
					
					if(selectedFriend == null || friend == null) {
						return;
					}
					
					boolean isFound = false;
					if (!TextUtils.isEmpty(friend.getIpn())) {
						if (friend.getIpn().equals(selectedFriend.getIpn())) {
							isFound = true;
						}
					} else {
						if (friend.getEmail().equals(selectedFriend.getEmail())) {
							isFound = true;
						}
					}
					
					if (isFound) {
						View rl_profile_rank = findViewById(R.id.rl_profile_rank);
						TextView txt_profile_rank = (TextView) findViewById(R.id.txt_profile_rank);
						TextView txt_profile_rank_last = (TextView) findViewById(R.id.txt_profile_rank_last);
						
						View ll_profile_myrank = findViewById(R.id.ll_profile_myrank);
						String message = getString(R.string.contact_profile_rank_text, question);
						txt_profile_rank.setText(message);
						txt_profile_rank.invalidate();
						
						String newMessage = message;
						String lastLine = "";
						// A null layout means the text has not been measured yet; the rank area
						// then stays hidden.
						Layout layout = txt_profile_rank.getLayout();
						if (layout != null) {
							// count is the index of the last line, so 0 means a single line: the
							// whole message stays, the last-line view is emptied, and only the tag
							// and visibility are set.
							int count = layout.getLineCount() - 1;
							int lastIndex;
							if (count > 0) {
								lastIndex = layout.getLineStart(count);
								lastLine = message.substring(lastIndex);
			
								float frameWidth = txt_profile_rank.getWidth();
								float textWidth = txt_profile_rank_last.getPaint().measureText(lastLine);
								
								float margin = DeviceUtils.convertDpToPixel(7.0f, getBaseContext());
								float buttonWidth = ll_profile_myrank.getWidth();
								
								// The last line moves beside the button when its width plus a 7 dp
								// margin plus the button width fits. For example, 300 + 14 + 200 =
								// 514 px fits a 600 px frame, so the last line is cut from the
								// main text.
								float totalWidth = textWidth + margin + buttonWidth;
								if (frameWidth > totalWidth) {
									// 마지막 투표글 라인에 네임이 들어갈 수 있을 경우
									// 라인에 네임을 위치 시킴
									
									newMessage = message.substring(0, lastIndex);
								} else {
									// 마지막 투표글 라인에 네임이 들어갈 수 없는 경우
									// 네임은 새로운 라인에 들어감
									
									lastLine = "";
								}
							}
			
							// 프로파일 글 세팅
							txt_profile_rank.setText(newMessage);
							// The button's tag holds question_no, which showMyRank passes on as
							// the game number.
							txt_profile_rank_last.setText(lastLine);
							
							// 프로파일 버튼 세팅
							ll_profile_myrank.setTag(question_no);
							
							rl_profile_rank.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows loading until responseAnonymousContactToRealName hides it. The invite fields are
	 * fixed, with no message. The three analytics events are sent only when the request went out.
	 */
	private void requestAnonymousContactToRealName(String targetId, String nickname) {
		showLoading();
		
		SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ req = new SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ();
		req.target_some_id = targetId;
		req.invite_msg_type = "none";	// 메시지 타입
		req.invite_msg = "";			// 메시지
		req.inviter_relation = "some";	// 본인의 inviter 관계
		req.invitee_call_name = nickname;
		
		boolean isSuccess = sNetwork.sendWithTarget(req, getClass(),
			SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK.class);
		
		if (mTracker != null
		&& isSuccess) {
			mTracker.send(MapBuilder
				.createEvent("chat", "send_anonymous", null, null)
				.build()
			);
			mTracker.send(MapBuilder
				.createEvent("chat", "send_relationship", "id", null)
				.build()
			);
			mTracker.send(MapBuilder
				.createEvent("chat", "send_message_type", req.invite_msg_type, null)
				.build()
			);
		}
	}
	
	/**
	 * Takes the first room_info in room_chatters that is neither missing nor "[]". Entries that
	 * throw are skipped, and a skipped entry leaves roomInfo null from the previous pass.
	 */
	private void responseAnonymousContactToRealName(SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK res) {
		hideLoading();
		
		if (res.isSuccess()) {
			if (res.room_chatters != null) {
				String roomInfo = null;
				
				for (int i = 0; i < res.room_chatters.length(); i++) {
					try {
						roomInfo = res.room_chatters.getJSONObject(i).getString("room_info");
						if (roomInfo != null) {
							// 빈 배열 응답은 무시
							if (roomInfo.equals("[]")) {
								roomInfo = null;
							}
						}
						
						if (roomInfo != null) {
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if (roomInfo != null) {
					RoomData data = new RoomData();
					ReflectionUtils.jsonToObject(data, roomInfo);
					
					if (!TextUtils.isEmpty(data.room_id)) {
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
						
						// The room is inserted, not upserted. The stack is then trimmed, the chats
						// view joins the room, and the pager moves to page 1 after the activity
						// animation delay.
						roomDAO.insert(model);
						
						sStack.finishAll(1);
						
						sMessage.send(MessageType.CHAT_ROOM_JOIN, model.roomId, ChatsView.class);
						sMessage.post(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
						
						// 해당 ROOM 들어갈 수 있도록
						int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
						mRootView.postDelayed(new Runnable() {
							@Override
							public void run() {
								sMessage.post(
									MessageType.MAIN_MOVE_PAGE, Integer.valueOf(1),
									MainActivity.class);
							}
						}, delay);
					}
				}
			}
		}
	}
	
	/* ========== handle message ========== */
	
	@Override
	public void onMessageReceive(MessageData message) {
		// Routes app messages. The page-move cases swallow any exception, for example before
		// initMain has created mPager or when data is not an Integer. MAIN_FIRST_UNLOCK runs the
		// init that lock mode held back.
		super.onMessageReceive(message);
		
		if (message.type == MessageType.MAIN_MOVE_PAGE) {
			try {
				Integer item = (Integer) message.data;
				mPager.setCurrentItem(item, false);
			} catch (Exception e) {}

		} else if (message.type == MessageType.MAIN_SMOOTH_MOVE_PAGE) {
			try {
				Integer item = (Integer) message.data;
				mPager.setCurrentItem(item, true);
			} catch (Exception e) {}
			
		} else if (message.type == MessageType.MAIN_SHOW_PROFILE) {
			onShowProfile((FriendData) message.data);
			
		} else if (message.type == MessageType.MAIN_SHOW_LOADING) {
			onShowLoading((String) message.data);
		} else if (message.type == MessageType.MAIN_HIDE_LOADING) {
			onHideLoading();
			
		} else if (message.type == MessageType.MAIN_ENABLE_ADVICE) {
			onEnableAdvice();
			
		} else if (message.type == MessageType.MAIN_FIRST_UNLOCK) {
			init();
			
		} else if (message.type == MessageType.MAIN_UPDATE_BADGE) {
			BadgeUpdateData data = (BadgeUpdateData) message.data;
			updateMenuBadge(data.index, data.count);
			
		} else if (message.type == MessageType.MAIN_PROCESS_PUSH) {
			processPushIntent((JSONObject) message.data);
			
		} else if (message.type == MessageType.PUSH_RECEIVED) {
			processPushReceived((PushReceivedData) message.data);
			
		} else if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;
			
			Debug.d(TAG, "onReceive -----------------------------------------------------------------------------------------");
			Debug.d(TAG, res.getClass().getSimpleName());
			Debug.d(TAG, res.toString());
			Debug.d(TAG, "isNotification = " + res.isNotification());
			Debug.d(TAG, "---------------------------------------------------------------------------------------------------");
			
			// Notifications are checked first, so the SC_NEW_CHAT_MSG_NOTI branch is reached only
			// when that response does not report itself as a notification.
			if (res.isNotification()) {
				processNotification((BaseTcpNotification) res);
			} else if (res instanceof SC_NEW_CHAT_MSG_NOTI) {
				processNewChatMessageNotification(
					(SC_NEW_CHAT_MSG_NOTI) res);
			} else if (res instanceof P2P_TALK_ACK) {
				sFilePeer.onFileResponse((P2P_TALK_ACK) res);
				
			} else if (res instanceof SB_GET_PROFILE_ACK) {
				responseGetProfile((SB_GET_PROFILE_ACK) message.data);
				
			} else if (res instanceof SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK) {
				responseAnonymousContactToRealName((SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK) res);
			}
		}
	}
}
