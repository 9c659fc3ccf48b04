/*
 * A list view that listens to its own scrolling and keeps two flags, read through isBottom and
 * isScrolling. They say whether the visible items reach the end of the list and whether a scroll
 * is in progress. A later setOnScrollListener call would replace this listener and freeze both
 * flags.
 */
package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class ScrollListView extends ListView implements AbsListView.OnScrollListener {

    private boolean mIsBottom;
    private boolean mIsScrolling;
    /**
     * How many items short of the end still count as bottom; with 0, five visible items starting
     * at index 5 of 10 reach 10 and count.
     */
    private int mOffset = 0;

    public ScrollListView(Context context)
    {
        super(context);
        init();
    }

    public ScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ScrollListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        setOnScrollListener(this);
    }

    public boolean isBottom() {
        return mIsBottom;
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // A hidden list clears the flag, and an empty list never counts as bottom because of the
        // totalItemCount > 0 check.
        if (!view.isShown()) {
            mIsBottom = false;
        } else if (firstVisibleItem + visibleItemCount >= (totalItemCount - mOffset) && totalItemCount > 0) {
            mIsBottom = true;
        } else {
            mIsBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!view.isShown()) {
            mIsScrolling = false;
        } else if (scrollState == SCROLL_STATE_IDLE) {
            mIsScrolling = false;
        } else {
            mIsScrolling = true;
        }
    }

}
