/*
 * Shows three advice lists (new, category, my) in a ViewPager, with a row of header buttons and a
 * category popup, and reacts to app messages in onMessageReceive. When inflation finishes,
 * initComponents wires the header, builds the pages in ListType order and then fills the popup
 * from ResourceTypeHelper's category list. Every page change ends in updateMenu, which keeps the
 * header buttons, the lists' selection, a pending new-post id and the popup's visibility in step.
 * The loading overlay closes only after both the delay timer and a list-load-complete message have
 * arrived, which two flags track. A mute toggle goes out as a network request, and its ack updates
 * the item's status mask.
 */
package com.calnotro.mobile.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.AdviceMuteData;
import com.calnotro.mobile.common.message.args.AdviceWriteResult;
import com.calnotro.mobile.db.dao.AdviceInfoDAO;
import com.calnotro.mobile.nets.tcp.message.BBS_MUTE_POST_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_MUTE_POST_REQ;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.ui.AdviceDetailActivity;
import com.calnotro.mobile.ui.AdviceProfileActivity;
import com.calnotro.mobile.ui.AdviceProfileSexActivity;
import com.calnotro.mobile.ui.AdviceWriteActivity;
import com.calnotro.mobile.ui.adapter.AdvicePagerAdapter;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;
import com.calnotro.mobile.ui.dialog.AdviceStartDialog;
import com.calnotro.mobile.ui.dialog.interfaces.IRunnable;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;

import java.util.ArrayList;
import java.util.List;

public class AdviceView extends MainBaseView {

	/**
	 * Row of the category popup that is selected each time the popup is rebuilt; it is static and
	 * not final, so one change affects every instance.
	 */
	public static int DEFAULT_CATEGORY_INDEX = 0;
	
    /**
     * Constant order is the page order and the header button order: ordinal() indexes mViewList,
     * and cases 0 to 2 in the switches mean NEW, CATEGORY and MY.
     */
    public enum ListType {
    	NEW,
    	CATEGORY,
    	MY
    }

    private ResourceTypeHelper mTypeHelper;
    private List<AdviceBaseListView> mViewList;
    private ViewPager mPager;
    /**
     * Post id from the last write result. The next updateMenu hands it to the selected list and
     * then clears it.
     */
    private String mNewPostId;
    /**
     * One-shot flag set by reloadAllList, so that the next updateMenu calls clearSelected on every
     * list.
     */
    private boolean mIsClearSelected;
    /**
     * Loading handshake: set when ADVICE_LIST_LOAD_COMPLETE arrives before the overlay timer
     * fires.
     */
    private boolean mIsAdviceLoadingComplete;
    /**
     * Loading handshake: set when the overlay timer fires before the load completes.
     */
    private boolean mIsAdviceLoadingTimeout;
    private boolean mIsPush;

    public AdviceView(Context context) {
        super(context);
        initialize();
    }

    public AdviceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdviceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize() {
    	mTypeHelper = ResourceTypeHelper.getInstance();
    }

    private void initComponents() {
        initCommonView();
        initMenuView();
        initViewPager();
        sMessage.send(MessageType.MAIN_ENABLE_ADVICE, null, MainActivity.class);
        // Must run after initViewPager, because it reads the category page from mViewList.
        updateCategoryView();
    }

	View rl_category_popup;

	private void initCommonView() {
		rl_category_popup = findViewById(R.id.rl_category_popup_container);
		// The popup starts hidden, and a click on its outer container closes it through
		// mClickListener.
		rl_category_popup.setVisibility(GONE);
		rl_category_popup.setOnClickListener(mClickListener);
    }

    private void initMenuView() {
    	final ViewGroup menuGroup = (ViewGroup)findViewById(R.id.ll_header_menu);
    	Button child;

    	for (int i = 0; i < menuGroup.getChildCount(); i++) {
    		child = (Button)menuGroup.getChildAt(i);
    		// The tag holds the child's position, so button i selects page i; this assumes the
    		// header children follow ListType order.
    		child.setTag(i);
    		child.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int index = (Integer)v.getTag();
                    int current = mPager.getCurrentItem();

                    // Tapping the category button while already on the category page toggles the
                    // popup. For any other page, onPageSelected runs updateMenu, which sets the
                    // popup's visibility.
                    if (index == Constants.ADVICE_PAGE_CATEGORY && current == Constants.ADVICE_PAGE_CATEGORY) {
                    	if (isShownCategory()) {
                    		hideCategory();
                    	} else {
                    		showCategory();
                    	}
                    }

                    mPager.setCurrentItem(index, true);
                }
            });
    	}
    }

    @SuppressLint("InflateParams")
	private void initViewPager() {
    	View child;
    	AdviceBaseListView list;
    	mViewList = new ArrayList<AdviceBaseListView>();

    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	// Builds one page per ListType. An index with no matching case would add null to
    	// mViewList.
    	for (int i = 0; i < ListType.values().length; i++) {
    		list = null;
    		switch (i) {
    		case 0:
    			child = inflater.inflate(R.layout.view_advice_new_list, null);
    			list = (AdviceBaseListView)child;
    			break;
    		case 1:
    			child = inflater.inflate(R.layout.view_advice_category_list, null);
    			list = (AdviceBaseListView)child;
    			break;
    		case 2:
    			child = inflater.inflate(R.layout.view_advice_my_list, null);
    			list = (AdviceBaseListView)child;
    			break;
    		}

    		mViewList.add(list);
    	}

    	mPager = (ViewPager)findViewById(R.id.pager);
		AdvicePagerAdapter adapter = new AdvicePagerAdapter(getContext(), mViewList);
        // With 3 pages the limit is 2, so every page stays attached and keeps its state while the
        // user swipes.
        mPager.setOffscreenPageLimit(adapter.getCount() - 1);
        mPager.setAdapter(adapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                updateMenu(index, true);
            }

            @Override
            public void onPageScrolled(int index, float offset, int pixels) {
            }

            @Override
            public void onPageScrollStateChanged(int index) {
            }
        });

        // Marks header button 0 and hides the popup. With isListSelected false, no list gets
        // setSelect at startup.
        updateMenu(0, false);
    }

    @SuppressLint("InflateParams")
    private void updateCategoryView() {
    	ViewGroup ll_category_popup;
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	ll_category_popup = (ViewGroup)findViewById(R.id.ll_category_popup);
    	// Clears old rows first, so this can run again after a category update or a reload without
    	// duplicating rows.
    	ll_category_popup.removeAllViews();

    	List<AdviceProfileItemData> itemList = mTypeHelper.getCategoryList(true);
    	AdviceProfileItemData data;
    	int count = itemList.size();

    	for (int i = 0; i < count; i++) {
    		data = itemList.get(i);
    		ViewGroup child = (ViewGroup)inflater.inflate(R.layout.cell_advice_select_item, null);

    		// Stores the row position so that click handlers and the chat-category jump can pass
    		// it to updateCategory.
    		data.index = i;
    		child.setTag(data);
    		child.setClickable(true);
    		child.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AdviceProfileItemData data = (AdviceProfileItemData)v.getTag();
					updateCategory(data.index);
					hideCategory();
					reloadCategoryList(data.code);
				}
			});

    		ll_category_popup.addView(child);
    	}

    	// Selects the default row and points the category page at that row's code.
    	int categoryIndex = DEFAULT_CATEGORY_INDEX;
    	updateCategory(categoryIndex);

    	AdviceCategoryListView list = (AdviceCategoryListView)mViewList.get(ListType.CATEGORY.ordinal());
    	if (list != null) {
    		data = itemList.get(categoryIndex);
    		list.setCategory(data.code);
    	}
    }

    @Override
	public boolean onBackPressed() {
		// Returns true only when it closed an open popup, so the back press is consumed only in
		// that case.
		boolean handled = false;
		if (isShownCategory()) {
			hideCategory();
			handled = true;
		}
		return handled;
	}

	private void onLoginComplete() {
		// post queues the update on the view's message queue, so page 0 is reselected later on the
		// UI thread.
		post(new Runnable() {

			@Override
			public void run() {
				updateMenu(0, true);
			}
		});
    }

    private void onProfileComplete() {
    	// Shows or hides the start prompt according to the new profile state, then reloads
    	// everything with the overlay and a message.
    	updateStartDialog();
    	String message = getContext().getString(R.string.board_profile_complete_loading_text);
    	reloadAllList(true, message);
    }

    private void onProfileChange() {
    	String message = getContext().getString(R.string.board_profile_change_loading_text);
    	reloadAllList(true, message);
    }

    private void onCountryChange() {
    	String message = getContext().getString(R.string.board_profile_country_loading_text);
    	reloadAllList(true, message);
    }

    private void onWriteComplete(AdviceWriteResult result) {
    	if (result != null) {
    		// The saved postId reaches the selected list on the next updateMenu. The reload here
    		// shows no overlay.
    		mNewPostId = result.postId;
    	}
    	reloadAllList(false, null);
    }

    private void onHideClick(String uid) {
    	AdviceInfoDAO dao = sDb.getAdviceInfoDAO();
    	// The post is marked hidden in the database first, then all receivers are told its uid so
    	// the lists can drop it.
    	dao.updateHidden(uid);
    	sMessage.postAll(MessageType.ADVICE_LIST_ARTICLE_HIDDEN, uid);
    }

    private void onAlarmClick(AdviceMuteData muteData) {
    	if (muteData != null) {
    		requestMutePost(muteData);
    	}
    }

    private void onUpdateCategoryInfo() {
    	updateCategoryView();
    	sMessage.postAll(MessageType.ADVICE_LIST_INVALIDATE);
    }

    private void reloadAllList(boolean isLoading, String message) {
    	reloadAllList(isLoading, message, 0);
    }

    /**
     * Resets the completion flag before any reload, so a stale completion cannot close the new
     * overlay. If isLoading, the popup is rebuilt and the overlay shown. If the pager is already
     * on pageIndex, updateMenu is called directly; otherwise the page change reaches updateMenu
     * through onPageSelected. Either way, the pending clear flag is used.
     */
    private void reloadAllList(boolean isLoading, String message, int pageIndex) {
    	mIsAdviceLoadingComplete = false;
    	if (isLoading) {
    		updateCategoryView();
    		showAdviceLoading(message);
    	}

    	mIsClearSelected = true;
    	if (mPager.getCurrentItem() == pageIndex) {
    		updateMenu(pageIndex, true);
    	} else {
    		mPager.setCurrentItem(pageIndex, false);
    	}
    }

    private void reloadCategoryList(String category) {
    	AdviceCategoryListView list = (AdviceCategoryListView)mViewList.get(ListType.CATEGORY.ordinal());
    	if (list != null) {
    		list.updateCategory(category);
    	}
    }

    /**
     * Walks the header buttons in step with mViewList, so the header needs as many children as
     * there are lists. Lists change their selection only when isListSelected is true; the button
     * highlight always follows index.
     */
    private void updateMenu(int index, boolean isListSelected) {
    	final ViewGroup menuGroup = (ViewGroup)findViewById(R.id.ll_header_menu);
    	Button menu;
    	AdviceBaseListView list;
    	boolean isClear = false;

    	if (mIsClearSelected) {
    		mIsClearSelected = false;
    		isClear = true;
    	}

    	for (int i = 0; i < menuGroup.getChildCount(); i++) {
    		menu = (Button)menuGroup.getChildAt(i);
    		list = mViewList.get(i);

    		if (isClear) {
    			list.clearSelected();
    		}

    		if (index == i) {
    			if (isListSelected) {
    				list.setSelect(true);
    				// Only the selected list receives the new post id, and only when one is
    				// pending.
    				if (!TextUtils.isEmpty(mNewPostId)) {
    					list.setNewPostId(mNewPostId);
    				}
    			}
    			menu.setSelected(true);
    		} else {
    			if (isListSelected) {
    				list.setSelect(false);
    			}
    			menu.setSelected(false);
    		}
    	}

    	// The id is used once and dropped even when no list took it, for example when
    	// isListSelected was false.
    	mNewPostId = null;

    	// Only the category page (index 1) opens the popup; the other pages close it.
    	switch (index) {
    	case 0:
    		hideCategory();
    		break;
    	case 1:
    		showCategory();
    		break;
    	case 2:
    		hideCategory();
    		break;
    	}
    }

    /**
     * Restyles every popup row. The first row's divider is invisible, which keeps its space. The
     * selected row takes its category color on the text and icon, and its check is selected. Other
     * rows show black text and an untinted icon.
     */
    private void updateCategory(int index) {
    	final ViewGroup menuGroup = (ViewGroup)findViewById(R.id.ll_category_popup);
    	ViewGroup child;

    	for (int i = 0; i < menuGroup.getChildCount(); i++) {
    		child = (ViewGroup)menuGroup.getChildAt(i);

    		AdviceProfileItemData data = (AdviceProfileItemData)child.getTag();

    		View v_div = child.findViewById(R.id.v_div);
    		ImageView img_icon = (ImageView)child.findViewById(R.id.img_icon);
    		TextView txt_name = (TextView)child.findViewById(R.id.txt_name);
    		ImageView img_check = (ImageView)child.findViewById(R.id.img_check);

    		if (i == 0) {
    			v_div.setVisibility(View.INVISIBLE);
    		} else {
    			v_div.setVisibility(View.VISIBLE);
    		}

    		boolean isSelected = (index == i) ? true : false;
    		int iconId = mTypeHelper.getCategoryIcon(data.code);
    		int color = mTypeHelper.getCategoryColor(data.code);
    		img_icon.setImageResource(iconId);

    		if (isSelected) {
    			txt_name.setTextColor(color);
    			img_icon.setColorFilter(color);
    		} else {
    			txt_name.setTextColor(Color.BLACK);
    			img_icon.clearColorFilter();
    		}

    		txt_name.setText(data.text);
			img_check.setSelected(isSelected);
    	}
    }

    private boolean isShownCategory() {
    	// The popup counts as shown only when VISIBLE; GONE or INVISIBLE count as closed.
    	return rl_category_popup.getVisibility() == VISIBLE;
    }

    private void showCategory() {
    	rl_category_popup.setVisibility(VISIBLE);
    }

    private void hideCategory() {
    	rl_category_popup.setVisibility(GONE);
    }

    private void startProfile() {
    	Context context = getContext();
		// Profile setup starts at AdviceProfileSexActivity.
		Intent i = new Intent(context, AdviceProfileSexActivity.class);
		context.startActivity(i);
    }

	private void doProfile() {
		// Until the profile is complete, the start prompt appears instead of the profile screen.
		if (!sUser.isAdviceProfileAllComplete()) {
			showStartDialog();
		} else {
			Context context = getContext();
			Intent i = new Intent(context, AdviceProfileActivity.class);
			context.startActivity(i);
		}
	}

	private void doWrite() {
		// Writing is blocked the same way: an incomplete profile gets the start prompt.
		if (!sUser.isAdviceProfileAllComplete()) {
			showStartDialog();
		} else {
			Context context = getContext();
			Intent i = new Intent(context, AdviceWriteActivity.class);
			context.startActivity(i);
		}
	}

    private boolean updateStartDialog() {
    	// Returns true when the prompt was shown, that is, when the profile is still incomplete.
    	boolean shown = false;
    	if (sUser.isAdviceProfileAllComplete()) {
    		hideStartDialog();
    	} else {
    		showStartDialog();
    		shown = true;
    	}
    	return shown;
    }

    private void showStartDialog() {
    	// 리스트에 데이터가 없으면 바로 프로필 설정으로 이동
    	if (mViewList.get(ListType.NEW.ordinal()).getCountOnList() == 0) {
    		startProfile();
    	} else {
    		AdviceStartDialog dialog = new AdviceStartDialog(getContext());
    		dialog.setOnDialogListener(new IRunnable<Boolean>() {
    			@Override
    			public void run(Boolean result) {
    				if (result != null && result) {
    					startProfile();
    				}
    			}
    		});
    		dialog.show();
    	}
    }

    private void hideStartDialog() {
		// Hides the start container in the layout, then sends MAIN_ENABLE_ADVICE to MainActivity.
		View v = findViewById(R.id.rl_advice_start_dialog_container);
		v.setVisibility(View.GONE);
		sMessage.send(MessageType.MAIN_ENABLE_ADVICE, null, MainActivity.class);
    }

	/**
	 * Shows the overlay, starts its frame animation and shows the message text only when it is
	 * non-empty. After ADVICE_LOADING_DELAY, the timer closes the overlay if the load has already
	 * completed; otherwise it sets the timeout flag, so ADVICE_LIST_LOAD_COMPLETE closes it. The
	 * overlay therefore stays up for at least the delay. Example: if the load finishes first, the
	 * completion flag is set and the timer hides the overlay when the delay ends.
	 */
	private void showAdviceLoading(String message) {
		View rl_advice_load_container = findViewById(R.id.rl_advice_loading_container);
		rl_advice_load_container.setVisibility(View.VISIBLE);

		View img_advice_loading = findViewById(R.id.img_advice_loading);
    	AnimationDrawable loadingAnimation = (AnimationDrawable)img_advice_loading.getBackground();
    	loadingAnimation.start();

    	TextView txt_advice_loading = (TextView)findViewById(R.id.txt_advice_loading);
    	if (TextUtils.isEmpty(message)) {
    		txt_advice_loading.setVisibility(View.GONE);
    	} else {
    		txt_advice_loading.setText(message);
    		txt_advice_loading.setVisibility(View.VISIBLE);
    	}

		// new Handler() binds to the calling thread's looper, so this must run on the UI thread
		// for the view changes in the runnable.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mIsAdviceLoadingComplete) {
					hideAdviceLoadding();
				} else {
					mIsAdviceLoadingTimeout = true;
				}
			}
		}, Constants.ADVICE_LOADING_DELAY);
	}

	private void hideAdviceLoadding() {
		// Both flags are reset, so the next showAdviceLoading starts a fresh handshake.
		mIsAdviceLoadingTimeout = false;
		mIsAdviceLoadingComplete = false;
		findViewById(R.id.rl_advice_loading_container).setVisibility(View.GONE);

		View img_advice_loading = findViewById(R.id.img_advice_loading);
    	AnimationDrawable loadingAnimation = (AnimationDrawable)img_advice_loading.getBackground();
    	if (loadingAnimation.isRunning()) {
    		loadingAnimation.stop();
    	}
	}

	private void doDetail(String uid, boolean isReply) {
    	// An empty or null uid opens nothing. The detail screen reads the extras "uid" and
    	// "isReply".
    	if (!TextUtils.isEmpty(uid)) {
        	Context context = getContext();
    		Intent i = new Intent(context, AdviceDetailActivity.class);
    		i.putExtra("uid", uid);
    		i.putExtra("isReply", isReply);
    		context.startActivity(i);
    	}
    }

	private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	switch (v.getId()) {
        	case R.id.rl_category_popup_container:
        		hideCategory();
        		break;
        	}
        }
    };

    private boolean requestMutePost(AdviceMuteData muteData) {
    	BBS_MUTE_POST_REQ req = new BBS_MUTE_POST_REQ();
    	req.uid = muteData.itemData.uid;
    	// The mute flag goes out as 1 or 0. muteData is passed along with the request and read
    	// back from the ack in responseMutePost.
    	req.mute = muteData.isMute ? 1 : 0;
    	return sNetwork.sendWithTarget(req, getClass(), BBS_MUTE_POST_ACK.class, muteData);
    }

    private void responseMutePost(BBS_MUTE_POST_ACK res) {
    	// A failed ack changes nothing. On success, only the in-memory item status changes, and
    	// nothing here redraws the list.
    	if (res.isSuccess()) {
    		AdviceMuteData muteData = (AdviceMuteData)res.getExtraData();

    		if (muteData != null && muteData.itemData != null) {
    			// bit 2 of the item status marks a muted post
    			if (muteData.isMute) {
    				// Muting ORs in 2 and unmuting clears only that bit, so other bits survive;
    				// for example, status 5 becomes 7 and then 5 again.
    				muteData.itemData.status |= 2;
    			} else {
    				muteData.itemData.status &= ~2;
    			}
    		}
    	}
    }

    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);

        if (message.type == MessageType.LOGIN_COMPLETE) {
        	onLoginComplete();
        } else if (message.type == MessageType.ADVICE_MOVE_CHAT_CATEGORY) {
        	// 채팅버튼 분기처리
        	if (sUser.isAdviceProfileAllComplete()) {
        		// Finds the first category whose code is "anonymity". If it exists, the pager
        		// jumps to the category page without animation, selects that row, closes the popup
        		// and reloads the list, then MainActivity is told to move to page 2. If it is
        		// missing, nothing happens. With an incomplete profile, only the page move is
        		// sent.
        		List<AdviceProfileItemData> itemList = mTypeHelper.getCategoryList(true);

        		AdviceProfileItemData chat = null;
        		for (AdviceProfileItemData item : itemList) {
        			if ("anonymity".equals(item.code)) {
        				chat = item;
        				break;
        			}
        		}

        		if (chat != null) {
        			mPager.setCurrentItem(ListType.CATEGORY.ordinal(), false);
                	updateCategory(chat.index);
                	hideCategory();
                	reloadCategoryList(chat.code);
                	sMessage.post(MessageType.MAIN_SMOOTH_MOVE_PAGE, 2, MainActivity.class);
        		}
        	} else {
        		sMessage.post(MessageType.MAIN_SMOOTH_MOVE_PAGE, 2, MainActivity.class);
        	}
        } else if (message.type == MessageType.ADVICE_PROFILE_CLICK) {
        	doProfile();
        } else if (message.type == MessageType.ADVICE_WRITE_CLICK) {
        	doWrite();
        } else if (message.type == MessageType.ADVICE_PROFILE_COMPLETE) {
        	onProfileComplete();
        } else if (message.type == MessageType.ADVICE_PROFILE_CHANGE) {
        	onProfileChange();
        } else if (message.type == MessageType.ADVICE_COUNTRY_CHANGE) {
        	onCountryChange();
        } else if (message.type == MessageType.ADVICE_WRITE_COMPLETE) {
        	onWriteComplete((AdviceWriteResult)message.data);
        } else if (message.type == MessageType.ADVICE_ARTICLE_HIDE_CLICK) {
        	onHideClick((String)message.data);
        } else if (message.type == MessageType.ADVICE_ARTICLE_MUTE_CHANGE) {
        	onAlarmClick((AdviceMuteData)message.data);
        } else if (message.type == MessageType.ADVICE_PUSH_JOIN) {
        	String boardId = (String)message.data;
        	// A push opens the post's detail only when the profile is complete and the board id is
        	// non-empty.
        	if (sUser.isAdviceProfileAllComplete() && !TextUtils.isEmpty(boardId)) {
        		mIsPush = true;
        		doDetail(boardId, false);
        	}
        } else if (message.type == MessageType.ADVICE_LIST_LOAD_COMPLETE) {
        	// The other half of the loading handshake: close now if the timer already fired,
        	// otherwise leave a flag for the timer.
        	if (mIsAdviceLoadingTimeout) {
        		hideAdviceLoadding();
        	} else {
        		mIsAdviceLoadingComplete = true;
        	}
        } else if (message.type == MessageType.ADVICE_UPDATE_CATEGORY_INFO) {
        	onUpdateCategoryInfo();
        } else if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse)message.data;

			// Only mute acks are handled here; all other network responses are ignored.
			if (res instanceof BBS_MUTE_POST_ACK) {
				responseMutePost((BBS_MUTE_POST_ACK)res);
			}
		} else if (message.type == MessageType.ADVICE_SHOW_START_DIALOG) {
			// 프로필 등록하러 가기 버튼 제어
			showStartDialog();
		}
    }
}
