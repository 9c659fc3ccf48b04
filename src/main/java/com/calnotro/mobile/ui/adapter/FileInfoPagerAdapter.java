/*
 * Serves a ready-made list of FileBaseListView pages to a ViewPager. The page count is the list
 * size, and instantiateItem attaches the view at that index and returns the same view as the page
 * key. destroyItem detaches it again, so a page coming back into range reuses its view rather than
 * being rebuilt.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.calnotro.mobile.ui.view.FileBaseListView;

import java.util.List;

/**
 * Shows the file lists that ChatsFileInfoActivity has already built (download, upload, complete),
 * one per page.
 */
public class FileInfoPagerAdapter extends PagerAdapter {
    /**
     * Held as given, not copied, so the list order is the page order and later changes to the
     * caller's list affect the pager.
     */
    private List<FileBaseListView> mViewList;

    public FileInfoPagerAdapter(Context context, List<FileBaseListView> viewList) {
        mViewList = viewList;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViewList.get(position);

        ((ViewPager) container).addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the view itself, so an identity test is enough.
        return view == ((View) object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
