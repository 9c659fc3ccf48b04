/*
 * Builds the two pages by inflating a fresh layout for position 0 or 1, adds each to the pager,
 * and removes it when the pager destroys it. Each view serves as its own key object. Because pages
 * are inflated anew on every instantiateItem, their state is lost after destroyItem.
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

/**
 * Pages of ContactsAddActivity: 0 add by account, 1 add by address.
 */
@SuppressLint("InflateParams")
public class ContactsAddPagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;

    public ContactsAddPagerAdapter(Context context, ViewPager pager) {
        // The pager's (Activity) context, because the pages start activities.
        mInflater = LayoutInflater.from(pager.getContext());
    }

    @Override
    public int getCount() {
        // Fixed at two, matching the two cases in instantiateItem.
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;

        switch (position) {
        case 0:
            // Inflating with a null root leaves the layout params for addView to supply, which is
            // the lint warning the class-level annotation silences.
            view = mInflater.inflate(R.layout.view_contacts_add_account, null);
            break;
        case 1:
            view = mInflater.inflate(R.layout.view_contacts_add_address, null);
            break;
        }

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
