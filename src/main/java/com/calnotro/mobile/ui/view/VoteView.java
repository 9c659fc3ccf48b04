/*
 * Hosts the vote screen: a header row of buttons and a ViewPager whose pages are the game list and
 * the rank list. Each button's index tag maps it to a page. Each page change highlights the
 * matching button and tells every page whether it is now selected, which lets the lists load
 * lazily. At start only the first button is highlighted; the lists get their selected state on a
 * page change or after a LOGIN_COMPLETE message. A VOTE_START_COMPLETE message records in the user
 * settings that voting was started.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.ui.adapter.VotePagerAdapter;

public class VoteView extends MainBaseView {

    public enum ListType {

        GAME,       // 게임 대기
        RANK;       // 순위
    }

    private ViewPager mPager;

    public VoteView(Context context) {
        super(context);

        initialize();
    }

    public VoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        try {
            initComponents();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initialize() {


    }

    private void initComponents() {

        initCommonView();
        initMenuView();
        initViewPager();

        // 시작 페이지 업데이트
        if(!updateStartDialog()) {

        }
    }

    private void initCommonView() {

    }

    private void initMenuView() {

        ViewGroup menuGroup = (ViewGroup) this.findViewById(R.id.ll_header_menu);

        for(int i = 0; i < menuGroup.getChildCount(); i++) {
            Button child = (Button) menuGroup.getChildAt(i);
            // The child index is stored as the tag so the shared click handler knows which page to
            // show; button order must match page order.
            child.setTag(i);
            child.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    int index = (Integer)v.getTag();

                    // 메뉴 선택에 따른 ViewPager 화면 업데이트
                    mPager.setCurrentItem(index, true);
                }
            });
        }
    }

    private void initViewPager() {

        mPager = (ViewPager) findViewById(R.id.pager);
        VotePagerAdapter pagerAdapter = new VotePagerAdapter(getContext());

        // 모든 페이지 로드 (off screen page limit)
        mPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

        // Pager Adapter 등록
        mPager.setAdapter(pagerAdapter);

        // ViewPager의 화면 전환 리스너 등록
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int index) {

                // 선택한 페이지 메뉴 활성화
                updateMenu(index, true);
            }
        });

        // 기본으로 첫번째 메뉴 선택
        updateMenu(0, false);

    }

    /**
     * Walks all header buttons and marks only the one at index as selected; with isListSelected
     * true it also tells the page at each position whether it is selected.
     */
    private void updateMenu(int index, boolean isListSelected) {

        ViewGroup menuGroup = (ViewGroup) this.findViewById(R.id.ll_header_menu);

        for(int i = 0; i < menuGroup.getChildCount(); i++) {
            Button menu = (Button) menuGroup.getChildAt(i);

            if(index == i) {

                if(isListSelected) {
                    selectList(i, true);
                }

                menu.setSelected(true);
            }
            else {
                if(isListSelected) {
                    selectList(i, false);
                }

                menu.setSelected(false);
            }
        }
    }

    private void selectList(int index, boolean isSelected) {

        // Pages are found by the tag vote_view_ plus their position, e.g. vote_view_1 for position
        // 1; a page that is not found gives null and is skipped.
        String tagName = "vote_view_" + index;

        View view = mPager.findViewWithTag(tagName);

        // 각 리스트에 선택 여부 전달
        if(index == ListType.GAME.ordinal()) {
            VoteGameListView voteGameListView = (VoteGameListView)view;
            if(voteGameListView != null) {
                voteGameListView.setSelect(isSelected);
            }
        }
        else {
            VoteRankListView voteRankListView = (VoteRankListView)view;
            if(voteRankListView != null) {
                voteRankListView.setSelect(isSelected);
            }
        }
    }

    private void onStartComplte() {

        // 투표선택 시작 버튼 클릭 유무 저장
        sUser.setVoteStartComplete(true);
    }

    private void onLoginComplete() {

        // 레이아웃 업데이트
        post(new Runnable() {


            @Override
            public void run() {
                updateMenu(mPager.getCurrentItem(), true);
            }
        });
    }

    private boolean updateStartDialog() {
        // True while the user has not yet completed the vote start.
        return !sUser.isVoteStartComplete();
    }

    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);

        if(message.type == MessageType.LOGIN_COMPLETE) {

            onLoginComplete();
        }
        else if(message.type == MessageType.VOTE_START_COMPLETE) {

            // 분석 선택 시작 버튼
            onStartComplte();
        }
        else if(message.type == MessageType.VOTE_START_COMPLETE) {

        }
    }

}
