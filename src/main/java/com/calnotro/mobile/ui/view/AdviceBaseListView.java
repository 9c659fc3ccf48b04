/*
 * Shows one tab of the advice board as a pull-to-refresh list that pages through posts by time and
 * shows a notice row above them. A load starts in load(), which sends a BBS_LIST_REQ through
 * reqeustBbsList(). The BBS_LIST_ACK comes back through onMessageReceive() and responseBbsList(),
 * and AdviceListTask parses it off the UI thread. The task's onPostExecute then appends the posts,
 * updates the empty, notice and footer views, and clears mIsBusy. Subclasses choose the tab
 * through getListType(), which decides the category sent with each request and whether the adapter
 * runs in NEW mode. Item taps open details, send cheer-ups, or show a menu for mute, hide and
 * report, mostly after a profile-completeness check.
 */
package com.calnotro.mobile.ui.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.AdviceListResult;
import com.calnotro.mobile.common.message.args.AdviceMuteData;
import com.calnotro.mobile.common.task.BaseBackgroundTask;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.db.dao.AdviceInfoDAO;
import com.calnotro.mobile.nets.tcp.message.BBS_ACTION_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_ACTION_REQ;
import com.calnotro.mobile.nets.tcp.message.BBS_LIST_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_LIST_REQ;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.ui.AdviceDetailActivity;
import com.calnotro.mobile.ui.AdviceReportActivity;
import com.calnotro.mobile.ui.adapter.AdviceListAdapter;
import com.calnotro.mobile.ui.data.AdviceListItemData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.calnotro.mobile.ui.view.AdviceView.ListType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 게시판 리스트. 탭의 종류에 따라서 다르게 된다. 랜덤, 카테고리, 내가쓴글.
 */
public class AdviceBaseListView extends BaseView {

    /**
     * The same list object is handed to AdviceListAdapter, so clearing or appending here and then
     * calling notifyDataSetChanged is how the rows change.
     */
    private List<AdviceListItemData> mItemList;
    private AdviceListAdapter mAdapter;
    private PullToRefreshListView mListView;
    /**
     * 탭별로 다르게 들어가는 리스트의 공지사항
     */
    private View mHeaderView;
    /**
     * 탭별로 다르게 들어가는 리스트헤더
     */
    private View mListHeader;
    /**
     * The footer holds the rotating loading image, which is visible only while another page may
     * still exist.
     */
    private View mListFooter;
    private ImageView mMoreView;
    /**
     * 리스트가 보여지는 상태
     */
    protected boolean mIsSelected;
    /**
     * 리스트 없을때 표시되는뷰
     */
    private View mEmptyView;
    /**
     * Paging cursor: 0 asks for the first page, and any other value is the mtime of the last
     * loaded post, sent as the request's from field. -1 means the last page was reached, so
     * further page loads are skipped.
     */
    private long mLastTime;
    protected ListType mListType;
    /**
     * Read only when the list type is CATEGORY; subclasses set it.
     */
    protected String mCategory;

    /**
     * Records whether the empty view is attached, so the empty view is attached again only when
     * the list first turns empty.
     */
    private boolean mIsEmpty;
    /**
     * Set from load() until onPostExecute or NETWORK_RESET, so at most one list request runs at a
     * time.
     */
    private boolean mIsBusy;

    public AdviceBaseListView(Context context) {
        this(context, null);
    }

    public AdviceBaseListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdviceBaseListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onFinishInflate() {
        // Children such as R.id.listview exist only after inflation, so setup runs here. An
        // exception is only printed, which leaves the list fields null.
        super.onFinishInflate();
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook run from the constructor, before any child view exists.
     */
    protected void initialize() {

    }

    protected void initComponents() {
        initCommonView();
        initListView();

    }

    protected void initCommonView() {
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void initListView() {
        // The list type comes from the subclass before the adapter is built, because the adapter
        // takes a NEW flag.
        mItemList = new ArrayList<AdviceListItemData>();
        mListType = getListType();
        boolean isNew = (mListType == ListType.NEW);
        mAdapter = new AdviceListAdapter(getContext(), mItemList, isNew);
        mAdapter.setListener(mAdviceAdapterListener);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        ILoadingLayout loadingLayout = mListView.getLoadingLayoutProxy();
        Drawable loadingDrawable = getResources().getDrawable(
                R.drawable.common_list_loading);
        loadingLayout.setLoadingDrawable(loadingDrawable);
        // A pull reloads from the start, and reaching the last row asks for the next page. Both go
        // through load(), so the busy and end-of-list checks apply to each.
        mListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                    @Override
                    public void onRefresh(PullToRefreshBase refreshView) {
                        load(true);
                    }
                });

        mListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                    @Override
                    public void onLastItemVisible() {
                        load(false);
                    }
                });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mListView.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The notice container inside the header stays hidden until updateNoticeView receives at
        // least one notice.
        mListHeader = inflater.inflate(R.layout.view_advice_list_header, null);
        mHeaderView = mListHeader.findViewById(R.id.rl_container);
        mHeaderView.setVisibility(View.GONE);
        mListView.getRefreshableView().addHeaderView(mListHeader);

        mListFooter = inflater.inflate(R.layout.view_advice_list_footer, null);
        mMoreView = (ImageView) mListFooter.findViewById(R.id.img_loading);
        mMoreView
                .setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate));
        mMoreView.setVisibility(View.GONE);
        mListView.getRefreshableView().addFooterView(mListFooter);

        // The stub is inflated once and kept hidden. It reaches the screen only when onPostExecute
        // hands it to setEmptyView for a result with no rows.
        ViewStub emptyStub = (ViewStub) findViewById(R.id.vs_list_empty);
        mEmptyView = emptyStub.inflate();
        mEmptyView.setVisibility(View.GONE);
        Button btn_list_empty = (Button) mEmptyView.findViewById(R.id.btn_list_empty);
        btn_list_empty.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the profile is incomplete, the start dialog is requested with send and
                // nothing else happens; otherwise a write click is posted.
                if (sUser.isAdviceProfileAllComplete() == false) {
                    sMessage.send(MessageType.ADVICE_SHOW_START_DIALOG, null, AdviceView.class);
                    return;
                }
                sMessage.post(MessageType.ADVICE_WRITE_CLICK, null, AdviceView.class);
            }
        });
        mListView.setAdapter(mAdapter);

    }

    /**
     * Returning null here makes getCategory return "" and gives the adapter non-NEW mode.
     */
    protected ListType getListType() {
        return null;
    }

    public int getCountOnList() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    /**
     * 목록최초 선택시 로딩
     */
    public void setSelect(boolean isSelected) {
        // Only the first selection triggers a load. Later true calls do nothing until
        // clearSelected resets the flag.
        if (isSelected && !mIsSelected) {
            mIsSelected = true;
            load(true);
        }
    }

    /**
     * 다른탭선택시 클리어
     */
    public void clearSelected() {
        mIsSelected = false;
        clearEmptyView();
    }

    /**
     * 리스트에 빈 리스트 보여지는 뷰 클리어(엠티뷰를 안나오게 한다)
     */
    protected void clearEmptyView() {
        // Resetting mIsEmpty lets the next empty result attach the empty view again.
        mIsEmpty = false;
        mListView.setEmptyView(null);
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * The id goes to the adapter before a full reload fetches the list again.
     */
    public void setNewPostId(String postId) {
        mAdapter.setNewPostId(postId);
        load(true);
    }

    protected void load(boolean isReload) {
        // While a request is running, a reload only stops the pull spinner, because no second
        // request will be made. A page load is dropped.
        if (mIsBusy) {
            if (isReload) {
                mListView.onRefreshComplete();
            }
            return;
        }

        mIsBusy = true;
        // A reload resets the cursor to 0, empties the list and hides the footer and notice before
        // sending, so old rows never mix with the new first page.
        if (isReload) {
            mLastTime = 0;
            mItemList.clear();
            mAdapter.notifyDataSetChanged();
            mMoreView.setVisibility(View.GONE);
            mHeaderView.setVisibility(View.GONE);
        } else if (mLastTime == -1) {
            mIsBusy = false;
            return;
        }
        reqeustBbsList();
    }

    private void updateNoticeView(List<AdviceListItemData> noticeList) {
        // A null list leaves the header unchanged, an empty one hides it, and otherwise only the
        // first notice is shown; tapping it opens that notice's detail.
        if (noticeList == null || mHeaderView == null) {
            return;
        }
        if (noticeList.size() == 0) {
            mHeaderView.setVisibility(View.GONE);
        } else {
            mHeaderView.setVisibility(View.VISIBLE);
            final AdviceListItemData data = noticeList.get(0);
            TextView txt_message = (TextView) mHeaderView.findViewById(R.id.txt_message);
            txt_message.setText(data.subject);
            mHeaderView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    doDetail(data, false);
                }
            });
        }
    }

    protected String getCategory() {
        // For example, CATEGORY with mCategory "health" sends "health", MY sends "my", and NEW or
        // a null type sends "".
        String category = "";
        if (mListType == ListType.CATEGORY) {
            category = mCategory;
        } else if (mListType == ListType.MY) {
            category = "my";
        }
        return category;
    }

    /**
     * Callbacks from the adapter rows. A null item is ignored, and likes and replies go through
     * the same gated helpers as taps.
     */
    private AdviceListAdapter.OnAdviceAdapterListener mAdviceAdapterListener = new AdviceListAdapter.OnAdviceAdapterListener() {

        @Override
        public void onItemClick(AdviceListItemData data) {
            if (data == null) {
                return;
            }

            doDetail(data, false);
        }

        @Override
        public void onItemLikeClick(AdviceListItemData data) {
            if (data == null) {
                return;
            }
            doCheerUp(data);
        }

        @Override
        public void onItemReplyClick(AdviceListItemData data) {
            if (data == null) {
                return;
            }
            doDetail(data, true);
        }

        @Override
        public void onItemMoreClick(final AdviceListItemData data) {
            // The profile check comes before the null check, so an incomplete profile always gets
            // the start dialog.
            if (sUser.isAdviceProfileAllComplete() == false) {
                sMessage.send(MessageType.ADVICE_SHOW_START_DIALOG, null, AdviceView.class);
                return;
            }
            if (data == null) {
                return;
            }
            final boolean isMyPost = data.is_my_post == 1;

            List<String> itemList = new ArrayList<String>();
            // Bit 0x2 of status is read as the muted state, so the first entry offers the opposite
            // of the current state.
            final boolean isMute = ((data.status & 0x2) == 0x2);
            final String alarmText;
            if (isMute) {
                alarmText = getContext().getString(R.string.board_detail_alarm_on);
            } else {
                alarmText = getContext().getString(R.string.board_detail_alarm_off);
            }
            itemList.add(alarmText);
            itemList.add(getContext().getString(R.string.board_detail_hide));

            // The report entry is added only for other users' posts, so index 2 can be chosen only
            // when it exists.
            if (!isMyPost) {
                itemList.add(getContext().getString(R.string.board_detail_report));
            }

            CharSequence[] items = itemList.toArray(new String[0]);
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(null);
            alert.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The which values follow the order in which entries were added to itemList: 0
                    // is mute toggle, 1 is hide, 2 is report.
                    if (which == 0) {
                        // 알림 켜기/끄기 전환
                        doMute(data, !isMute);
                    } else if (which == 1) {
                        // 숨기기
                        doHide(data.uid);
                    } else if (which == 2) {
                        Context context = getContext();
                        Intent i = new Intent(context, AdviceReportActivity.class);
                        i.putExtra("id", data.uid);
                        i.putExtra("temp_id", data.temp_id);
                        context.startActivity(i);
                    }
                }
            });

            alert.show();
        }

    };

    private void doDetail(AdviceListItemData data, boolean isReply) {
        // The profile check runs before the uid check. An item with an empty uid opens nothing.
        if (sUser.isAdviceProfileAllComplete() == false) {
            sMessage.send(MessageType.ADVICE_SHOW_START_DIALOG, null, AdviceView.class);
            return;
        }

        if (TextUtils.isEmpty(data.uid) == false) {
            // The item is stored as a shared object under "adviceListItemData" before the detail
            // screen starts, and the uid and reply flag go in the intent.
            sData.putSharedObject("adviceListItemData", data);
            Context context = getContext();
            Intent i = new Intent(context, AdviceDetailActivity.class);
            i.putExtra("uid", data.uid);
            i.putExtra("isReply", isReply);
            context.startActivity(i);
        }
    }

    private void doCheerUp(final AdviceListItemData data) {
        if (sUser.isAdviceProfileAllComplete() == false) {
            sMessage.send(MessageType.ADVICE_SHOW_START_DIALOG, null, AdviceView.class);
            return;
        }

        // The item is passed with the request as extra data, so responseActionBbs can update that
        // same row object.
        BBS_ACTION_REQ req = new BBS_ACTION_REQ();
        req.action = "cheer_up";
        req.id = data.uid;
        requestActionBbs(req, data);
    }

    private void doHide(String uid) {
        sMessage.send(MessageType.ADVICE_ARTICLE_HIDE_CLICK, uid, AdviceView.class);
    }

    private void doMute(final AdviceListItemData data, boolean isMute) {
        final AdviceMuteData muteData = new AdviceMuteData(data, isMute);
        // Muting asks for confirmation first, and only dialog button 1 sends the change. Unmuting
        // is sent at once.
        if (isMute) {
            String message = getContext().getString(R.string.board_detail_alarm_text);
            CommonDialog dialog = new CommonDialog(getContext());
            dialog.setMessage(message);
            dialog.setDefaultButtonText();
            dialog.setOnDialogListener(new OnDialogListener() {

                @Override
                public void onClick(int which) {
                    switch (which) {
                    case 1:
                        sMessage.send(MessageType.ADVICE_ARTICLE_MUTE_CHANGE, muteData,
                                AdviceView.class);
                        break;

                    default:
                        break;
                    }
                }

            });
            dialog.show();
        } else {
            sMessage.send(MessageType.ADVICE_ARTICLE_MUTE_CHANGE, muteData, AdviceView.class);
        }

    }

    // 아래는 네트웍..
    private boolean reqeustBbsList() {
        // The request carries the profile country, mapped through DeviceUtils to a prefix, along
        // with the tab's category and the paging cursor. The ACK is targeted at this class and
        // returns as a NETWORK_RESPONSE message.
        String countryCode = sUser.getAdviceProfileCountry();
        String nationCode = DeviceUtils.getCountryPrefix(getContext(), countryCode);
        BBS_LIST_REQ req = new BBS_LIST_REQ();
        req.nation_code = nationCode;
        req.category = getCategory();
        req.from = mLastTime;
        return sNetwork.sendWithTarget(req, getClass(), BBS_LIST_ACK.class);
    }

    protected void responseBbsList(BBS_LIST_ACK res) {
        // Posts go at index 0 and notices at index 1, which is the order doInBackground reads them
        // in.
        new AdviceListTask().start(new JSONArray[] { res.posts, res.notices });
    }

    private boolean requestActionBbs(BBS_ACTION_REQ req, AdviceListItemData likeData) {
        return sNetwork.sendWithTarget(req, getClass(), BBS_ACTION_ACK.class, likeData);
    }

    protected void responseActionBbs(BBS_ACTION_ACK res) {
        // On success the post is marked in the DAO, and the count is copied unless it is -1. The
        // list only needs redrawing, because the row shows the same object.
        if (res.isSuccess()) {
            final AdviceListItemData likeData = (AdviceListItemData) res.getExtraData();
            if (likeData != null) {
                AdviceInfoDAO dao = sDb.getAdviceInfoDAO();
                dao.updateArticleInfo(likeData.uid, true);
                if (res.cheer_up_count != -1) {
                    likeData.cheer_up_count = res.cheer_up_count;
                }
                mListView.getRefreshableView().invalidateViews();
            }
        }
    }

    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);
        // ADVICE_LIST_INVALIDATE and hidden-article messages only redraw, and the hidden id goes
        // to the adapter first. NETWORK_RESET releases the busy flag so a later load can run.
        if (message.type == MessageType.ADVICE_LIST_INVALIDATE) {
            mListView.getRefreshableView().invalidateViews();
        } else if (message.type == MessageType.ADVICE_LIST_ARTICLE_HIDDEN) {
            mAdapter.setHiddenId((String) message.data);
            mListView.getRefreshableView().invalidateViews();
        } else if (message.type == MessageType.NETWORK_RESET) {
            mIsBusy = false;
            mListView.onRefreshComplete();
        } else if (message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            if (res instanceof BBS_LIST_ACK) {
                responseBbsList((BBS_LIST_ACK) res);
            } else if (res instanceof BBS_ACTION_ACK) {
                responseActionBbs((BBS_ACTION_ACK) res);
            }
        }
    }

    /**
     * Parses a list response off the UI thread, sets the paging cursor, and applies the results on
     * completion.
     */
    public class AdviceListTask extends
            BaseBackgroundTask<JSONArray, Void, AdviceListResult> {

        @Override
        protected AdviceListResult doInBackground(JSONArray... params) {
            JSONArray posts = params[0];
            JSONArray notices = null;
            if (params.length > 1) {
                notices = params[1];
            }
            AdviceListResult result = new AdviceListResult();
            // A full page, with exactly Constants.ADVICE_LIST_PAGE_COUNT items, keeps the last
            // item's mtime as the cursor. A shorter or empty page sets -1. With a null posts array
            // the cursor is left unchanged.
            if (posts != null) {
                List<AdviceListItemData> itemList = result.itemList;
                ReflectionUtils.jsonArrayToList(posts, itemList, AdviceListItemData.class);
                int count = itemList.size();
                if (count > 0) {
                    AdviceListItemData lastItem = itemList.get(count - 1);
                    mLastTime = lastItem.mtime;
                    if (count < Constants.ADVICE_LIST_PAGE_COUNT) {
                        mLastTime = -1;
                    }
                } else {
                    mLastTime = -1;
                }
            }
            // Notices are parsed separately into noticeList, and only its first entry is shown.
            if (notices != null) {
                List<AdviceListItemData> noticeList = result.noticeList;
                ReflectionUtils.jsonArrayToList(notices, noticeList, AdviceListItemData.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(AdviceListResult result) {
            List<AdviceListItemData> itemList = result.itemList;
            // New rows are appended to the existing list, which load() cleared earlier for a
            // reload.
            if (itemList.size() > 0) {
                mItemList.addAll(itemList);
                mAdapter.notifyDataSetChanged();
            }
            // The empty view is attached only when the adapter has no rows at all, not when a
            // later page comes back empty.
            if (mAdapter.getCount() == 0) {
                if (mIsEmpty == false) {
                    mIsEmpty = true;
                    mListView.setEmptyView(mEmptyView);
                }
            } else {
                mIsEmpty = false;
                mListView.setEmptyView(null);
            }

            List<AdviceListItemData> noticeList = result.noticeList;
            updateNoticeView(noticeList);

            // The footer spinner stays visible while the cursor still points at another page.
            if (mLastTime == -1) {
                mMoreView.setVisibility(View.GONE);
            } else {
                mMoreView.setVisibility(View.VISIBLE);
            }
            // The busy flag is cleared and the pull spinner stopped last. Load completion is
            // posted to AdviceView with this list's type.
            mIsBusy = false;
            mListView.onRefreshComplete();
            sMessage.post(MessageType.ADVICE_LIST_LOAD_COMPLETE, mListType,
                    AdviceView.class);
        }

    }
}
