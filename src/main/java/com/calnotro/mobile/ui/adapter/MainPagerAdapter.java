package com.calnotro.mobile.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotro.mobile.R;

/**
 * The five main pages: 0 contacts, 1 chats, 2 advice, 3 vote, 4 settings. Each page is tagged
 * "main_view_<index>", which MainActivity uses to find it.
 */
@SuppressLint("InflateParams")
public class MainPagerAdapter extends PagerAdapter {

    public MainPagerAdapter(Context context) {
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are inflated with the pager's own (Activity) context, because they show dialogs
        // and start activities.
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view = null;

        switch (position) {
        case 0:
            view = inflater.inflate(R.layout.view_main_contacts, null);
            break;
        case 1:
            view = inflater.inflate(R.layout.view_main_chats, null);
            break;
        case 2:
            view = inflater.inflate(R.layout.view_main_advice, null);
            break;
        case 3:
            view = inflater.inflate(R.layout.view_main_vote, null);
            break;
        case 4:
            view = inflater.inflate(R.layout.view_main_settings, null);
            break;
        }

        view.setTag("main_view_" + position);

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
