/*
 * Shows the player's rank for one vote game together with a ranked list of friends, and lets the
 * player share the result or move on to the next question. onCreate reads the game number, next
 * question, provisional rank and game list from the intent extras, builds the views, and posts a
 * friends-ranking request. The server reply, delivered through onMessageReceive, fills mMyRank and
 * the shared mFriendList that the adapter displays. The share actions and the profile rank text
 * read mMyRank, so they have something to use only after that reply has arrived. Only one share
 * helper is created: Weibo in China, otherwise the Facebook lifecycle helper.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.FacebookHelper;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.common.utils.WeiboHelper;
import com.calnotro.mobile.db.dao.VoteFriendDAO;
import com.calnotro.mobile.db.model.VoteFriendModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SG_IMAGE_GAME_FRIENDS_RANKING_ACK;
import com.calnotro.mobile.nets.tcp.message.SG_IMAGE_GAME_FRIENDS_RANKING_REQ;
import com.calnotro.mobile.ui.adapter.VoteFriendRankListAdapter;
import com.calnotro.mobile.ui.data.FriendHeaderData;
import com.calnotro.mobile.ui.data.HeaderListItemData;
import com.calnotro.mobile.ui.data.VoteFriendRankData;
import com.calnotro.mobile.ui.data.VoteGameData;
import com.calnotro.mobile.ui.data.VoteMyRankData;
import com.calnotro.mobile.ui.data.VoteRankData;
import com.calnotro.mobile.ui.dialog.CommonShareDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VoteRankActivity extends BaseActivity {

	private int mGameNumber;
	private VoteGameData mNextQuestion;
	/**
	 * Provisional rank passed in the intent; shown until the server reply replaces it with
	 * mMyRank.
	 */
	private VoteRankData mRankData;
	private ArrayList<VoteGameData> mGameList;
	/**
	 * Stays null until responseFriendsRanking runs; the share methods return early while it is
	 * null.
	 */
	private VoteMyRankData mMyRank;
	
	private FacebookHelper mFacebook;
	private UiLifecycleHelper mUiHelper;
	WeiboHelper mWeibo;
	
	private ListView mListView;
	private View mBottomView;
	private VoteFriendRankListAdapter mAdapter;
	/**
	 * The same list object the adapter was built with, so refilling it in place and notifying the
	 * adapter refreshes the screen.
	 */
	private List<HeaderListItemData> mFriendList;
	
	TextView txt_myrank;
	TextView txt_question;
	Button btn_next;
	
	View rl_profile_container;
	View rl_profile;
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_left:
				doBack();
				break;
				
			case R.id.btn_header_right:
				doShare();
				break;
				
			case R.id.btn_next:
				doNext();
				break;

			case R.id.rl_profile_container:
			case R.id.btn_profile_close:
				showProfile(false);
				break;
				
			case R.id.rl_profile_write:
				// The tag holds the friend set by onShowProfile and is cleared whenever the popup
				// closes, so a stale friend is never written to.
				VoteFriendRankData friend = (VoteFriendRankData) rl_profile_container.getTag();
				if (friend != null) {
					doWrite(friend);
				}
				showProfile(false);
				break;
			}
		}
	};
	
	private VoteFriendRankListAdapter.OnVoteFriendRankAdapterListener mVoteFriendRankAdapterListener = new VoteFriendRankListAdapter.OnVoteFriendRankAdapterListener() {
		@Override
		public void onItemClick(VoteFriendRankData data) {
			// The player's own row has no profile to show, so taps on it are ignored.
			if (data != null && !data.isMe) {
				onShowProfile(data);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// When the base class reports a restart, all setup is skipped, including the layout and
		// the network request.
		if (mIsRestart) {
			return;
		}
		
		setContentView(R.layout.activity_vote_rank);
		
		// Without extras there is nothing to rank, so the screen closes immediately.
		if (!initIntent()) {
			doBack();
			return;
		}
		
		initCommonView();
		initListView();
		initProfileView();
		
		// 初始化分享
		if(sData.isChina()){
			initWeibo(savedInstanceState);
		}else{
			initFacebook(savedInstanceState);
		}
		
		
		// Shows the rank and question from the intent at once, before the server responds.
		if (mRankData != null) {
			VoteMyRankData data = new VoteMyRankData();
			data.rank = mRankData.rank;
			data.question = mRankData.question;
			updateMyRank(data);
		}
		
		// Posting to the root view's queue makes the request run after onCreate has returned and
		// the views are set up.
		mRootView.post(new Runnable() {
			public void run() {
				requestFriendsRanking();
			}
		});
	}
	
	/**
	 * Returns false only when there are no extras at all; missing keys leave the game number at 0
	 * and the other fields null.
	 */
	private boolean initIntent() {
		boolean result = true;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			result = false;
		}
		else {
			mGameNumber = bundle.getInt("gameNumber");
			mNextQuestion = (VoteGameData) bundle.getSerializable("nextQuestion");
			mRankData = (VoteRankData) bundle.getSerializable("rankData");
			mGameList = (ArrayList<VoteGameData>) bundle.getSerializable("gameList");
		}
		
		return result;
	}
	
	private void initCommonView() {
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		
		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.vote_rank_title));
		
		ImageButton btn_right = (ImageButton) findViewById(R.id.btn_header_right);
		btn_right.setImageResource(R.drawable.button_common_share);
		btn_right.setOnClickListener(mClickListener);
		
		txt_myrank = (TextView) findViewById(R.id.txt_myrank);
		txt_question = (TextView) findViewById(R.id.txt_question);
		txt_myrank.setText("?");
		txt_question.setText("");
		
		btn_next = (Button) findViewById(R.id.btn_next);
		// The next button is wired only when there is a next question to play.
		if (mNextQuestion != null) {
			btn_next.setVisibility(View.VISIBLE);
			btn_next.setOnClickListener(mClickListener);
		}
		else {
			btn_next.setVisibility(View.GONE);
		}
		
	}
	
	private void initListView() {
		mFriendList = new ArrayList<HeaderListItemData>();
		mListView = (ListView) findViewById(R.id.lst_rank);
		
		View footerView = getLayoutInflater().inflate(R.layout.view_vote_list_footer, null);
		mBottomView = footerView.findViewById(R.id.rl_padding);
		mListView.addFooterView(footerView);
		// The footer padding stays hidden until the ranking reply decides whether the next button
		// needs room.
		mBottomView.setVisibility(View.GONE);
		
		mAdapter = new VoteFriendRankListAdapter(getBaseContext(), mFriendList);
		mAdapter.setListener(mVoteFriendRankAdapterListener);
		mListView.setAdapter(mAdapter);
	}
	
	private void initProfileView() {
		rl_profile_container = findViewById(R.id.rl_profile_container);
		rl_profile = findViewById(R.id.rl_profile);
		
		rl_profile_container.setOnClickListener(mClickListener);
		rl_profile_container.setVisibility(View.GONE);
		
		findViewById(R.id.btn_profile_close).setOnClickListener(mClickListener);
		findViewById(R.id.rl_profile_write).setOnClickListener(mClickListener);
		
		// The shared profile layout has sections this screen does not use, so they are hidden once
		// here.
		findViewById(R.id.rl_profile_view).setVisibility(View.GONE);
		findViewById(R.id.btn_profile_block).setVisibility(View.GONE);
		findViewById(R.id.btn_profile_favorite).setVisibility(View.GONE);
		findViewById(R.id.ll_profile_myrank).setVisibility(View.GONE);
	}
	
	private void initFacebook(Bundle savedInstanceState) {
		// Created only outside China, which is why every lifecycle forward below checks it for
		// null.
		mUiHelper = new UiLifecycleHelper(this, null);
		mUiHelper.onCreate(savedInstanceState);
		
	}
	
	private void initWeibo(Bundle savedInstanceState){
		mWeibo = WeiboHelper.getInstance(this);
		mWeibo.onCreate(savedInstanceState, getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		// mWeibo is set only in the China branch of onCreate.
		if(mWeibo != null){
			mWeibo.onNewIntent(intent);
		}
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards the result so a pending Facebook share dialog can report success or error,
		// which is only logged.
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
	public void onDestroy() {
		super.onDestroy();
		if (mUiHelper != null) {
			mUiHelper.onDestroy();
		}
	}
	
	private void showProfile(boolean isShow) {
		if (isShow) {
			rl_profile_container.setVisibility(View.VISIBLE);
		}
		else {
			rl_profile_container.setVisibility(View.GONE);
			// Clearing the tag keeps the write action from reaching a friend whose popup is
			// already closed.
			rl_profile_container.setTag(null);
		}
	}
	
	/**
	 * Profile rows exist only after the ranking reply has set mMyRank, so reading mMyRank.question
	 * here follows that reply.
	 */
	private void onShowProfile(VoteFriendRankData friend) {
		TextView txt_name = (TextView) findViewById(R.id.txt_profile_name);
		txt_name.setText(friend.call_name);
		
		String address = "";
		// The phone number, formatted with the user's country code, is preferred; the email is the
		// fallback; the field is empty when both are missing.
		if (!TextUtils.isEmpty(friend.ipn)) {
			String countryCode = UserManager.getInstance().getCountryCode();
			address = StringUtils.getPhoneNumberString(friend.ipn, countryCode);
		}
		else if (!TextUtils.isEmpty(friend.email)) {
			address = friend.email;
		}
		TextView txt_phone = (TextView) findViewById(R.id.txt_profile_phone);
		txt_phone.setText(address);
		
		// 친구 등수 표시
		View rl_profile_rank = findViewById(R.id.rl_profile_rank);
		TextView txt_profile_rank = (TextView) findViewById(R.id.txt_profile_rank);
		((TextView) findViewById(R.id.txt_profile_rank_last)).setVisibility(View.GONE);
		
		rl_profile_rank.setVisibility(View.VISIBLE);
		String message = getString(R.string.vote_rank_profile_rank_text, 
				friend.call_name, mMyRank.question, friend.rank);
		txt_profile_rank.setText(message);
		
		rl_profile_container.setTag(friend);
		
		// A friend with zero votes has no meaningful rank, so the rank row shown above is hidden
		// again.
		if (friend.vote_count == 0) {
			rl_profile_rank.setVisibility(View.GONE);
		}
		else {
			rl_profile_rank.setVisibility(View.VISIBLE);
		}
		
		showProfile(true);
	}
	
	private void doWrite(VoteFriendRankData friend) {
		Intent i = new Intent(getBaseContext(), ContactsWriteTypeActivity.class);
		i.putExtra("name", friend.call_name);
		i.putExtra("ipn", friend.ipn);
		i.putExtra("email", friend.email);
		
		startActivity(i);
	}
	
	private void doBack() {
		finish();
	}
	
	private void doShare() {
		CommonShareDialog dialog = new CommonShareDialog(this);
		dialog.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onClick(int which) {
				// The dialog reports 1 for Facebook, 2 for Weibo and 3 for the system share
				// chooser; any other value does nothing.
				switch (which) {
				case 1:
					shareFacebook();
					break;
				case 2:
					shareWeibo();
					break;
				case 3:
					shareOthers();
					break;
				}
			}
		});
		dialog.show();
	}
	
	private void doNext() {
		Intent intent = new Intent(this, VotePlayActivity.class);
		intent.putExtra("gameList", mGameList);
		intent.putExtra("gameData", mNextQuestion);
		
		start(intent, true);
	}
	
	/**
	 * A null argument falls back to mMyRank; if both are null, the labels keep their current text.
	 */
	private void updateMyRank(VoteMyRankData data) {
		if (data == null) {
			data = mMyRank;
		}
		if (data != null) {
			txt_myrank.setText(String.valueOf(data.rank));
			txt_question.setText(data.question);
		}
	}
	
	private void shareFacebook() {
		if (mMyRank == null) {
			return;
		}
		
		// Uses the native share dialog when it is available; otherwise it logs in with publish
		// permission and mFacebookStatusListener opens a web feed dialog instead.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			sStack.setIgnore(true);
			
			String shareText = getString(R.string.vote_rank_share_text, mMyRank.share_text, mMyRank.rank);

			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setLink(mMyRank.share_link)
					.setPicture(mMyRank.share_image).setName(shareText)
					.setCaption(getString(R.string.app_name)).setDescription(getString(R.string.app_name))
					.build();
			if (mUiHelper != null) {
				// The pending call is tracked so onActivityResult can deliver its outcome.
				mUiHelper.trackPendingDialogCall(shareDialog.present());
			}
		} 
		else {
			mFacebook = FacebookHelper.getInstance(this);
			String[] permissions = new String[] {"publish_actions"};
			mFacebook.requestLogin(true, permissions, mFacebookStatusListener);
		}
	}
	
	private void shareWeibo(){
		if (mMyRank == null) {
			return;
		}
		this.showLoading();
		final String shareText = getString(R.string.vote_rank_share_text, mMyRank.share_text, mMyRank.rank);
		final String shareLink = mMyRank.share_link; 
		final String image = mMyRank.share_image;
		// The share image is loaded as a bitmap first; the loading indicator is hidden on both
		// success and failure, and the post is made only if the Weibo helper initializes.
		Glide.with(getBaseContext()).load(image).asBitmap().into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
				if(mWeibo != null && mWeibo.init()){
					sStack.setIgnore(true);
					mWeibo.share(shareText, shareLink, bitmap);
				}
				hideLoading();
			}
			@Override
			public void onLoadFailed(Exception e, Drawable errorDrawable) {
				hideLoading();
			}
		});
	}
	private void shareOthers() {
		if (mMyRank == null) {
			return;
		}
		
		String title = getString(R.string.vote_rank_share_others_title);
		String message = getString(R.string.vote_rank_share_others_text, 
				mMyRank.share_text, mMyRank.rank, mMyRank.share_link);
		
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		// Sends plain text containing the share text, rank and link through the system chooser.
		startActivity(Intent.createChooser(shareIntent, title));
	}
	
	/**
	 * The reply is not returned here; it arrives later through onMessageReceive, and the boolean
	 * result is ignored by the caller.
	 */
	private boolean requestFriendsRanking() {
		showLoading(getString(R.string.vote_rank_loading_text));
		
		SG_IMAGE_GAME_FRIENDS_RANKING_REQ req = new SG_IMAGE_GAME_FRIENDS_RANKING_REQ();
		req.no = mGameNumber;
		
		return sNetwork.sendWithTarget(req, getClass(), SG_IMAGE_GAME_FRIENDS_RANKING_ACK.class);
	}
	
	protected void responseFriendsRanking(SG_IMAGE_GAME_FRIENDS_RANKING_ACK res) {
		Debug.d(TAG, res.toString());
		
		mMyRank = new VoteMyRankData();
		// Fills mMyRank from the my_rank JSON; updateMyRank(null) then shows it.
		ReflectionUtils.jsonToObject(mMyRank, res.my_rank.toString());
		updateMyRank(null);
		
		VoteFriendDAO dao = sDb.getVoteFriendDAO();
		// Locally stored friends the player voted for in this game, matched below against the
		// server list.
		List<VoteFriendModel> votedList = dao.getList(mGameNumber);
		List<VoteFriendRankData> selectedList = new ArrayList<VoteFriendRankData>();
		List<VoteFriendRankData> myList = new ArrayList<VoteFriendRankData>();
		List<VoteFriendRankData> friendList = new ArrayList<VoteFriendRankData>();
		
		// 투표 순위대로 정렬
		ReflectionUtils.jsonArrayToList(res.friends_score, friendList, VoteFriendRankData.class);
		// Sorts by vote_count in descending order; Collections.sort is stable, so tied friends
		// keep the server order.
		Collections.sort(friendList, new Comparator<VoteFriendRankData>(){
		    @Override
		    public int compare(VoteFriendRankData friend1, VoteFriendRankData friend2){
		    	return friend1.vote_count > friend2.vote_count ? -1 : friend1.vote_count < friend2.vote_count ? 1:0;
		    }
		});
		
		boolean isAddMyRank = false;
		// Ranks are list positions starting at 1, and the player's own row takes one of those
		// positions.
		int rank = 1;
		for (int i=0; i<friendList.size(); i++) {
			VoteFriendRankData item = friendList.get(i);
			
			// When rank reaches the player's rank, a "me" row is inserted at i and the current
			// friend moves to i+1, where the next pass ranks it again. Example: my rank 2 with
			// friends A(10), B(5), C(3) gives A=1, me=2, B=3, C=4, because B briefly gets 2 and is
			// then overwritten with 3.
			if (rank == mMyRank.rank) {
				VoteFriendRankData data = new VoteFriendRankData();
				data.isMe = true;
				data.rank = rank;
				// A vote_count of -1 marks the player's own row.
				data.vote_count = -1;
				
				friendList.add(i, data);
				myList.add(data);
				isAddMyRank = true;
			}
			else {
				// A stored friend matches by phone number first, then by email; empty stored
				// values never match. Each matching stored row adds its own entry to the selected
				// section.
				for (VoteFriendModel friend : votedList) {
					boolean isEquals = false;
					
					isEquals = (TextUtils.isEmpty(friend.ipn) ? false : friend.ipn.equals(item.ipn));
					if (!isEquals) {
						isEquals = (TextUtils.isEmpty(friend.email) ? false : friend.email.equals(item.email));
					}
					
					if (isEquals) {
						VoteFriendRankData data = new VoteFriendRankData();
						data.isMe = false;
						data.isSelected = true;
						data.call_name = friend.name;
						data.ipn = friend.ipn;
						data.email = friend.email;
						data.rank = rank;
						data.vote_count = item.vote_count;
						
						selectedList.add(data);
					}
				}
			}
			
			item.rank = rank;
			rank++;
		}
		
		// If the player's rank was never reached, for example because it is beyond the friend
		// count, the "me" row is appended last with rank count + 1 and is not added to myList, so
		// no separate "me" section appears.
		if (!isAddMyRank) {
			VoteFriendRankData data = new VoteFriendRankData();
			data.isMe = true;
			data.rank = rank;
			data.vote_count = -1;
			
			friendList.add(data);
		}

		// Final order: an optional selected header with its entries, an optional "me" header with
		// that row, then the "all" header with the full ranked list, which includes the player's
		// row again.
		mFriendList.clear();
		if (selectedList.size() > 0) {
			mFriendList.add(new FriendHeaderData(getString(R.string.vote_rank_header_select)));
			mFriendList.addAll(selectedList);
		}
		if (myList.size() > 0) {
			mFriendList.add(new FriendHeaderData(getString(R.string.vote_rank_header_me)));
			mFriendList.addAll(myList);
		}
		mFriendList.add(new FriendHeaderData(getString(R.string.vote_rank_header_all)));
		mFriendList.addAll(friendList);
		mAdapter.notifyDataSetChanged();
		
		// The footer padding is shown only when the next button is visible, presumably to give
		// that button room.
		if (mNextQuestion != null) {
			mBottomView.setVisibility(View.VISIBLE);
		}
		else {
			mBottomView.setVisibility(View.GONE);
		}
		
		hideLoading();
	}
	
	private FacebookHelper.OnStatusListener mFacebookStatusListener = new FacebookHelper.OnStatusListener() {
		@Override
		public void onLogin(boolean isLogin) {
			// Runs only after a successful login and once mMyRank exists; it posts the same link,
			// picture and text as the native share dialog.
			if (isLogin && mMyRank != null) {
				final String shareText = getString(R.string.vote_rank_share_text, mMyRank.share_text, mMyRank.rank);
				Bundle params = new Bundle();
				params.putString("link", mMyRank.share_link);
				params.putString("picture", mMyRank.share_image);
				params.putString("name", shareText);
				params.putString("caption", getString(R.string.app_name));
				params.putString("description", getString(R.string.app_name));
				
				WebDialog feedDialog = (
						new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), params))
						.build();
				feedDialog.show();
			}
		}
	};
	
	
	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		
		if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;
			// Only the friends-ranking reply is handled here; other network responses are left to
			// the base class.
			if (res instanceof SG_IMAGE_GAME_FRIENDS_RANKING_ACK) {
				responseFriendsRanking((SG_IMAGE_GAME_FRIENDS_RANKING_ACK) res);
			}
		}
	}
}
