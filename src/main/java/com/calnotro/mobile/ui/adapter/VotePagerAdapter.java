/*
 * Builds the vote screen's pages for a ViewPager, one per VoteView.ListType constant. The position
 * equal to GAME's ordinal inflates the game list layout, and any other position inflates the rank
 * list layout. Each view is tagged with its position, added to the pager and returned as its own
 * page key. destroyItem removes it, so a page that comes back after removal is inflated anew.
 */
package com.calnotro.mobile.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotro.mobile.R;
import com.calnotro.mobile.ui.view.VoteView;

/**
 * Vote pages in VoteView.ListType order: 0 game, 1 rank. Each page is tagged "vote_view_<index>",
 * which VoteView uses to find it.
 */
@SuppressLint("InflateParams")
public class VotePagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;

    public VotePagerAdapter(Context context) {
        // The inflater is bound to the constructor's context, not to the pager container's
        // context.
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return VoteView.ListType.values().length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;

        if (position == VoteView.ListType.GAME.ordinal()) {
            view = mInflater.inflate(R.layout.view_vote_game_list, null);
        } else {
            view = mInflater.inflate(R.layout.view_vote_rank_list, null);
        }

        view.setTag("vote_view_" + position);

        ((ViewPager) container).addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
