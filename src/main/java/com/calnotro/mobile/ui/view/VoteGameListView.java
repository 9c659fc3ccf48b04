/*
 * Lists the user's vote-game questions in a pull-to-refresh list and opens the play or rank screen
 * for a tapped question. Loading works by request and response. load() sets mIsBusy and sends a
 * questions request, and the reply arrives in onMessageReceive as NETWORK_RESPONSE.
 * responseMyQuestions then marks today's vote icons and starts GetGameListTask, which merges
 * voted, available and locked questions off the UI thread. Its onPostExecute swaps the result into
 * mItemList and clears mIsBusy. For voted questions the task also stores the day's rank in
 * VoteRankDAO and compares it with the previous day's rank to set an up or down marker.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.task.BaseForegroundTask;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.dao.VoteRankDAO;
import com.calnotro.mobile.db.model.VoteRankModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SG_IMAGE_GAME_MY_QUESTIONS_ACK;
import com.calnotro.mobile.nets.tcp.message.SG_IMAGE_GAME_MY_QUESTIONS_REQ;
import com.calnotro.mobile.ui.VotePlayActivity;
import com.calnotro.mobile.ui.VoteRankActivity;
import com.calnotro.mobile.ui.adapter.VoteGameListAdapter;
import com.calnotro.mobile.ui.data.VoteGameData;

import java.util.ArrayList;
import java.util.List;

public class VoteGameListView extends BaseView {
	private VoteGameListAdapter mAdapter;
	private PullToRefreshListView mListView;
	private ArrayList<VoteGameData> mItemList;
	/**
	 * Blocks overlapping requests: set in load, cleared by onPostExecute, a failed response or
	 * NETWORK_RESET; while true, pulls and reload messages send nothing.
	 */
	private boolean mIsBusy;
	/**
	 * Set on first selection; VOTE_LIST_RELOAD only reloads after that.
	 */
	protected boolean mIsSelected;

	public VoteGameListView(Context context) {
		this(context, null);
	}

	public VoteGameListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoteGameListView(Context context, AttributeSet attrs, int defStyle) {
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

	protected void initialize() {
	}

	protected void initComponents() {
		initCommonView();
		initListView();
	}

	protected void initCommonView() {

	}

	protected void initListView() {
		mItemList = new ArrayList<VoteGameData>();
		// The adapter holds this same list object, so updates clear and refill it instead of
		// replacing it.
		mAdapter = new VoteGameListAdapter(getContext(), mItemList);
		mAdapter.setListener(mVoteGameAdapterListener);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		ILoadingLayout loadingLayout = mListView.getLoadingLayoutProxy();
		Drawable loadingDrawable = getResources().getDrawable(R.drawable.common_list_loading);
		loadingLayout.setLoadingDrawable(loadingDrawable);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh(PullToRefreshBase refreshView) {
				load();
			}
		});
		// setOverScrollMode exists from API 9, so the over-scroll effect is turned off only there.
		if (Build.VERSION.SDK_INT >= 9) {
			mListView.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		mListView.setAdapter(mAdapter);
	}

	public void setSelect(boolean isSelected) {
		// Only the first switch to selected loads; mIsSelected is never set back to false in this
		// class.
		if (isSelected && !mIsSelected) {
			mIsSelected = true;
			load();
		}
	}

	protected void load() {
		if (!mIsBusy) {
			mIsBusy = true;
			requestMyQuestions();
		}
	}

	// status: 0 = new, 1 = voted today, 2 = locked
	private void start() {
		VoteGameData gameData = null;
		// The first status-0 question in list order is opened with the whole list; if every
		// question is voted or locked, nothing opens.
		for (VoteGameData data : mItemList) {
			if (data.status == 0) {
				gameData = data;
				break;
			}
		}
		if (gameData != null) {
			Context context = getContext();
			Intent intent = new Intent(context, VotePlayActivity.class);
			intent.putExtra("gameList", mItemList);
			intent.putExtra("gameData", gameData);
			context.startActivity(intent);
		}
	}

	private VoteGameListAdapter.OnVoteGameAdapterListener mVoteGameAdapterListener = new VoteGameListAdapter.OnVoteGameAdapterListener() {
		@Override
		public void onItemClick(VoteGameData data) {
			if (data != null) {
				Context context = getContext();
				// Unvoted questions open play, today's voted ones open the rank screen keyed by
				// question number, and any other status shows an error toast.
				if (data.status == 0) {
					Intent intent = new Intent(context, VotePlayActivity.class);
					intent.putExtra("gameList", mItemList);
					intent.putExtra("gameData", data);
					context.startActivity(intent);
				}
				else if (data.status == 1) {
					Intent intent = new Intent(context, VoteRankActivity.class);
					intent.putExtra("gameNumber", data.no);
					context.startActivity(intent);
				}
				else {
					ToastUtils.showToast(getContext().getString(R.string.vote_game_error1));
				}
			}

		}
	};

	public class GetGameListTask extends BaseForegroundTask<SG_IMAGE_GAME_MY_QUESTIONS_ACK, Void, Integer> {
		private ArrayList<VoteGameData> mNewItems;
		@Override
		protected Integer doInBackground(SG_IMAGE_GAME_MY_QUESTIONS_ACK... params) {
			SG_IMAGE_GAME_MY_QUESTIONS_ACK res = params[0];
			int count;

			// A null response gives count 0 and leaves mNewItems null, so onPostExecute keeps the
			// old list but still clears mIsBusy and the refresh spinner.
			if (res == null) {
				count = 0;
			}
			else {
				List<VoteGameData> votedList = new ArrayList<VoteGameData>();
				List<VoteGameData> newList = new ArrayList<VoteGameData>();
				List<VoteGameData> lockedList = new ArrayList<VoteGameData>();
				int rank;

				ReflectionUtils.jsonArrayToList(res.questions_voted_today, votedList, VoteGameData.class);
				Debug.d(TAG, "questions_voted_today = " + res.questions_voted_today);
				for (VoteGameData data : votedList) {
					Debug.d(TAG, "STATUS_VOTED = " + data.text);
					data.status = 1;
					// saveMyRank must run first: it returns the previous day's rank, which
					// getRankMovement compares with the current one.
					rank = saveMyRank(data);
					data.movement = getRankMovement(data.rank, rank);
				}

				ReflectionUtils.jsonArrayToList(res.available_questions, newList, VoteGameData.class);
				Debug.d(TAG, "available_questions = " + res.available_questions);
				for (VoteGameData data : newList) {
					Debug.d(TAG, "STATUS_NEW = " + data.text);
					data.status = 0;
				}

				ReflectionUtils.jsonArrayToList(res.locked_questions, lockedList, VoteGameData.class);
				for (VoteGameData data : lockedList) {
					data.status = 2;
				}

				// The new list is built off the UI thread and swapped in on the UI thread in onPostExecute.
				mNewItems = new ArrayList<VoteGameData>();
				// Voted questions come first, then available, then locked; start() relies on this
				// order when it picks the first unvoted question.
				mNewItems.addAll(votedList);
				mNewItems.addAll(newList);
				mNewItems.addAll(lockedList);
				count = mNewItems.size();
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer count) {
			if (count != -1) {
				if (mNewItems != null) {
					// Runs on the UI thread, so the adapter never sees a half-filled list.
					mItemList.clear();
					mItemList.addAll(mNewItems);
					mAdapter.notifyDataSetChanged();
				}
				mIsBusy = false;
				mListView.onRefreshComplete();
			}
		}
	}

	// Stores today's rank and returns the previous day's rank (0 if none)
	private int saveMyRank(VoteGameData voteGameData) {
		// First sighting inserts new_rank as the current rank with rank 0 and returns 0. On a
		// later day, yesterday's new_rank moves into rank: day 1 rank 5, day 2 rank 3 stores rank
		// 5 and new_rank 3 and returns 5. A repeat call on the same day returns 5 again without
		// writing.
		int rank = 0;
		if (voteGameData != null) {
			// The timestamp is cut to the day, so ts matches for every call within one day.
			long date = TimeUtils.getDateWithoutTime(TimeUtils.getNowMillis());
			VoteRankDAO dao = sDb.getVoteRankDAO();
			VoteRankModel model = dao.get(voteGameData.no);
			if (model == null) {
				model = new VoteRankModel();
				model.no = voteGameData.no;
				model.new_rank = voteGameData.rank;
				model.rank = 0;
				model.ts = date;
				dao.insert(model);
			}
			else if (model.ts != date) {
				model.rank = model.new_rank;
				model.new_rank = voteGameData.rank;
				model.ts = date;
				dao.update(model);
				rank = model.rank;
			}
			else {
				rank = model.rank;
			}
		}
		return rank;
	}

	// 0 = unchanged or unknown, 1 = moved up, 2 = moved down
	private int getRankMovement(int newRank, int rank) {
		int movement = 0;
		// A previous rank of 0 means no earlier day, so the marker stays unchanged; otherwise
		// previous 5 and new 3 gives 2, which is up.
		if (rank > 0) {
			int result = rank - newRank;
			if (result > 0) {
				movement = 1;
			}
			else if (result < 0) {
				movement = 2;
			}
		}
		return movement;
	}

	private boolean requestMyQuestions() {
		SG_IMAGE_GAME_MY_QUESTIONS_REQ req = new SG_IMAGE_GAME_MY_QUESTIONS_REQ();
		// The reply is not returned here; it comes back later as a NETWORK_RESPONSE message.
		boolean result = sNetwork.sendWithTarget(req, getClass(), SG_IMAGE_GAME_MY_QUESTIONS_ACK.class);
		return result;
	}

	private void responseMyQuestions(SG_IMAGE_GAME_MY_QUESTIONS_ACK res) {
		if (res.isSuccess()) {
			int votedCount = res.voted_count_today;
			// Icons fill from the left: with 2 votes today and 5 icons, the first two are selected
			// and the rest cleared.
			ViewGroup viewGroup = (ViewGroup) findViewById(R.id.ll_icons);
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = viewGroup.getChildAt(i);
				if (votedCount > i) {
					child.setSelected(true);
				}
				else {
					child.setSelected(false);
				}
			}
			// Parsing and rank storage run in the task's background step, away from the UI thread.
			new GetGameListTask().start(res);
		}
		else {
			// A failed reply ends the busy state and the refresh spinner so the next pull can try
			// again.
			mIsBusy = false;
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		if (message.type == MessageType.VOTE_START) {
			start();
		}
		else if (message.type == MessageType.VOTE_LIST_RELOAD) {
			if (mIsSelected) {
				load();
			}
		}
		else if (message.type == MessageType.NETWORK_RESET) {
			// A network reset drops the pending request so later loads are not blocked.
			mIsBusy = false;
			mListView.onRefreshComplete();
		}
		else if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;
			// Responses of other types are ignored by this view.
			if (res instanceof SG_IMAGE_GAME_MY_QUESTIONS_ACK) {
				responseMyQuestions((SG_IMAGE_GAME_MY_QUESTIONS_ACK) res);
			}
		}
	}
}
