/*
 * Shows the vote ranking in a pull-to-refresh list, loading it when the page is first selected,
 * and again on a pull or a reload message. A load sends a my-ranking request over the network. The
 * acknowledgement arrives through onMessageReceive, updates the voted and total counters, and
 * hands its rank array to GetRankListTask. The task parses the rows and marks each row's rank
 * movement against ranks stored in the local database. It then swaps the rows into the adapter's
 * list, toggles the empty view and header, and clears mIsBusy, which holds back further requests
 * until then or until a network reset.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.task.BaseForegroundTask;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.db.dao.VoteRankDAO;
import com.calnotro.mobile.db.model.VoteRankModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SG_IMAGE_GAME_MY_RANKING_ACK;
import com.calnotro.mobile.nets.tcp.message.SG_IMAGE_GAME_MY_RANKING_REQ;
import com.calnotro.mobile.ui.VoteRankActivity;
import com.calnotro.mobile.ui.adapter.VoteRankListAdapter;
import com.calnotro.mobile.ui.data.VoteRankData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class VoteRankListView extends BaseView {

    private PullToRefreshListView mListView;
    private View mHeaderView;
    private View mEmptyView;

    protected boolean mIsSelected;
    private boolean mIsBusy;
    private boolean mIsEmpty;

    private VoteRankListAdapter mAdapter;
    private ArrayList<VoteRankData> mItemList;

    public VoteRankListView(Context context) {
        this(context, null);
    }

    public VoteRankListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteRankListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Errors while wiring the views are only printed, so a view that is not found leaves the
        // fields set after it unassigned.
        try {
            initComponents();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void initialize() {

    }

    protected void initComponents() {

        initCommonView();
        initListView();

    }

    protected void initCommonView() {

        // 화면 헤더
        mHeaderView = this.findViewById(R.id.rl_header);
    }

    protected void initListView() {

        // The adapter is given this same list object, so updates have to change it in place;
        // GetRankListTask clears and refills it rather than replacing it.
        mItemList = new ArrayList<VoteRankData>();
        mAdapter = new VoteRankListAdapter(this.getContext(), mItemList);
        mAdapter.setListener(mVoteRankAdapterListener);

        mListView = (PullToRefreshListView) this.findViewById(R.id.listview);
        ILoadingLayout loadingLayout = mListView.getLoadingLayoutProxy();
        Drawable loadingDrawable = getResources().getDrawable(R.drawable.common_list_loading);
        loadingLayout.setLoadingDrawable(loadingDrawable);

        // 새로고침 리스너 설정
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

            // 순위 다시 불러오기
            load();
            }

        });

        // over scroll 모드 disable
        if(Build.VERSION.SDK_INT >= 9) {
            // setOverScrollMode exists only from API level 9, hence the version check.
            mListView.getRefreshableView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

        // 빈 리스트 화면 레이아웃
        ViewStub emptyStub = (ViewStub) this.findViewById(R.id.vs_list_empty);
        // The stub is inflated up front and hidden; it appears only once onPostExecute hands it to
        // setEmptyView for an empty result.
        mEmptyView = emptyStub.inflate();
        mEmptyView.setVisibility(View.GONE);

        // 빈 리스트 버튼
        Button btn_list_empty = (Button) mEmptyView.findViewById(R.id.btn_list_empty);
        btn_list_empty.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sends VOTE_START with no data, addressed to VoteGameListView's class, so the
                // empty state's button leads to the game list.
                sMessage.send(MessageType.VOTE_START, null, VoteGameListView.class);
            }
        });

        // 리스트 설정
        mListView.setAdapter(mAdapter);

    }

    /**
     * Loads only on the first switch to selected. mIsSelected is not cleared here, so later calls
     * with either value do nothing, and refreshing then relies on pull-to-refresh or
     * VOTE_LIST_RELOAD.
     */
    public void setSelect(boolean isSelected) {

        if(isSelected && !mIsSelected) {

            mIsSelected = true;

            load();
        }
    }

    protected void load() {

        // A load requested while one is outstanding is dropped; the flag is cleared by
        // GetRankListTask's onPostExecute or by a NETWORK_RESET message.
        if(!mIsBusy) {

            mIsBusy = true;

            // 내 순위 정보 가져오기
            requestMyQuestions();
        }
    }

    /**
     * Compares the rank stored locally for the same game number with the new rank. It returns 0
     * when there is no stored rank above zero or the rank is unchanged, 1 when the number fell
     * (stored 5, new 3 gives diff 2), and 2 when it rose (stored 3, new 5 gives diff -2). It is
     * called from the task's background thread, so the DAO is queried off the UI thread.
     */
    private int getRankMovement(VoteRankData item) {

        int movement = 0;

        int rank = 0;

        VoteRankDAO dao = sDb.getVoteRankDAO();
        VoteRankModel model = dao.get(item.no);
        if(model != null) {
            rank = model.rank;
        }

        if(rank > 0) {

            int diff = rank - item.rank;

            if(diff > 0) {
                movement = 1;
            }
            else if(diff < 0) {
                movement = 2;
            }
        }

        return movement;
    }

    private boolean requestMyQuestions() {

        SG_IMAGE_GAME_MY_RANKING_REQ req = new SG_IMAGE_GAME_MY_RANKING_REQ();
        // Names this class as the reply target and the ACK class as the expected answer; the reply
        // is handled in onMessageReceive under NETWORK_RESPONSE.
        return sNetwork.sendWithTarget(req, this.getClass(), SG_IMAGE_GAME_MY_RANKING_ACK.class);
    }

    private void responseMyRanking(SG_IMAGE_GAME_MY_RANKING_ACK res) {

        // 내가 참여한 게임 수 업데이트
        TextView txt_current = (TextView) this.findViewById(R.id.txt_current);
        txt_current.setText(String.valueOf(res.my_total_voted_questions_count));

        // 전체 게임 수 업데이트
        TextView txt_total = (TextView) this.findViewById(R.id.txt_total);
        // Prefixes a slash so the two labels read as a fraction, e.g. 12 total questions gives /12
        // beside the voted count.
        String total = String.format("/%d", res.count_total_questions);
        txt_total.setText(String.valueOf(total));

        // task 호출
        new GetRankListTask().start(res.ranks);

    }

    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);

        // A reload runs only once this page has been selected, so a page never opened keeps
        // deferring its first load.
        if(message.type == MessageType.VOTE_LIST_RELOAD) {

            if(mIsSelected) {
                load();
            }
        }
        else if(message.type == MessageType.NETWORK_RESET) {

            // Clears the busy flag and stops the refresh indicator so that a new load can start
            // after the connection resets.
            mIsBusy = false;
            mListView.onRefreshComplete();
        }
        else if(message.type == MessageType.NETWORK_RESPONSE) {

            BaseTcpResponse res = (BaseTcpResponse) message.data;

            // Other response types that reach this view are ignored.
            if(res instanceof SG_IMAGE_GAME_MY_RANKING_ACK) {

                // 내 순위 정보 응답 처리
                responseMyRanking((SG_IMAGE_GAME_MY_RANKING_ACK) res);
            }
        }
    }

    /**
     * Builds the rank rows in the background, fills mItemList on the UI thread and returns the row count.
     */
    public class GetRankListTask extends BaseForegroundTask<JSONArray, Void, Integer> {

        private List<VoteRankData> mNewList;

        @Override
        protected Integer doInBackground(JSONArray... params) {

            // Only the first argument is read; responseMyRanking starts the task with the ACK's
            // ranks array.
            JSONArray jsonArray = params[0];

            // 순위 정보가 없으면 종료
            if(jsonArray == null) {
                // Each load uses a new task, so mNewList is still null here; onPostExecute then
                // keeps the current items but shows the empty view and hides the header.
                return 0;
            }

            List<VoteRankData> votedList = new ArrayList<VoteRankData>();
            ReflectionUtils.jsonArrayToList(jsonArray, votedList, VoteRankData.class);

            // 순위변동 정보 채우기
            for(VoteRankData item : votedList) {
                item.movement = getRankMovement(item);
            }

            int count = 0;

            // 리스트에 항목 추가
            mNewList = votedList;
            count = votedList.size();

            return count;
        }

        @Override
        protected void onPostExecute(Integer count) {

            if(count != -1) {

                if(mNewList != null) {
                    mItemList.clear();
                    mItemList.addAll(mNewList);
                    mAdapter.notifyDataSetChanged();
                }

                // 빈 리스트 및 헤더 업데이트
                if(count > 0) {

                    // 빈 리스트 확인
                    if(mIsEmpty) {
                        mIsEmpty = false;
                        mListView.setEmptyView(null);
                    }

                    // 헤더 활성화
                    mHeaderView.setVisibility(View.VISIBLE);
                }
                else {

                    if(!mIsEmpty) {

                        mIsEmpty = true;
                        mListView.setEmptyView(mEmptyView);
                    }

                    // 헤더 비활성화
                    mHeaderView.setVisibility(View.GONE);
                }

                // Cleared only after the list and header are updated, so a new load cannot overlap
                // this refresh.
                mIsBusy = false;

                mListView.onRefreshComplete();
            }
        }
    }

    private VoteRankListAdapter.OnVoteRankAdapterListener mVoteRankAdapterListener = new VoteRankListAdapter.OnVoteRankAdapterListener() {

        // Opens VoteRankActivity for the tapped row, passing its game number and the row itself as
        // extras; a null row is ignored.
        public void onItemClick(VoteRankData data) {

            if(data != null) {

                Context context = VoteRankListView.this.getContext();

                // 선택한 순위 결과 화면으로 이동
                Intent intent = new Intent(context, VoteRankActivity.class);
                intent.putExtra("gameNumber", data.no);
                intent.putExtra("rankData", data);

                context.startActivity(intent);
            }
        }
    };
}
