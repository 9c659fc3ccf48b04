// Stand-in for com.jess.ui.TwoWayGridView (the TwoWayView library's grid): a grid of fixed-size cells
// that scrolls down, or sideways when the layout's scrollDirectionPortrait/scrollDirectionLandscape
// attribute says "horizontal". Only the cells in view exist; cells that scroll out are handed back to
// the adapter as convert views.
package com.jess.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

public class TwoWayGridView extends AdapterView<ListAdapter> {

    private final boolean mHorizontal;
    private final int mTouchSlop;
    private final int mMaximumVelocity;
    private final OverScroller mScroller;

    private ListAdapter mAdapter;
    private int mRowHeight;
    private int mColumnWidth;
    private int mVerticalSpacing;
    private int mHorizontalSpacing;

    // How far the cells are scrolled along the scroll direction.
    private int mScrollOffset;
    private final SparseArray<View> mActiveViews = new SparseArray<View>();
    private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();

    private VelocityTracker mVelocityTracker;
    private float mLastMotion;
    private boolean mIsBeingDragged;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateViews();
            // Shows the empty view, or the grid, for the new count.
            setEmptyView(getEmptyView());
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHorizontal = readScrollDirection(context, attrs) == 1;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    /**
     * The library's attribute for the current orientation: 0 vertical, 1 horizontal.
     */
    private static int readScrollDirection(Context context, AttributeSet attrs) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int attr = context.getResources().getIdentifier(
                landscape ? "scrollDirectionLandscape" : "scrollDirectionPortrait", "attr", context.getPackageName());
        if (attrs == null || attr == 0) {
            return 0;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
        int direction = a.getInt(0, 0);
        a.recycle();
        return direction;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        // The old adapter's cells are not offered to the new one.
        mActiveViews.clear();
        removeAllViewsInLayout();
        mScrapViews.clear();
        mAdapter = adapter;
        mScrollOffset = 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        requestLayout();
        setEmptyView(getEmptyView());
    }

    @Override
    public View getSelectedView() {
        // Always null in this stub, which keeps no selection; the real grid, like Android's
        // GridView, returns the child at its selected position.
        return null;
    }

    /**
     * Scrolls the line holding the position to the start.
     */
    @Override
    public void setSelection(int position) {
        mScrollOffset = position / getCellsPerLine() * getLineSize();
        requestLayout();
    }

    public void setRowHeight(int rowHeight) {
        mRowHeight = rowHeight;
        requestLayout();
    }

    public void setColumnWidth(int columnWidth) {
        mColumnWidth = columnWidth;
        requestLayout();
    }

    public void setVerticalSpacing(int verticalSpacing) {
        mVerticalSpacing = verticalSpacing;
        requestLayout();
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
        requestLayout();
    }

    /**
     * Every cell is asked of the adapter again at the next layout.
     */
    public void invalidateViews() {
        for (int i = 0; i < mActiveViews.size(); i++) {
            addScrapView(mActiveViews.keyAt(i), mActiveViews.valueAt(i));
        }
        mActiveViews.clear();
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    // ---- geometry: "main" is the scroll direction, "cross" the other one ----

    private int getCellMain() {
        return Math.max(1, mHorizontal ? mColumnWidth : mRowHeight);
    }

    private int getCellCross() {
        return Math.max(1, mHorizontal ? mRowHeight : mColumnWidth);
    }

    private int getMainSpacing() {
        return mHorizontal ? mHorizontalSpacing : mVerticalSpacing;
    }

    private int getCrossSpacing() {
        return mHorizontal ? mVerticalSpacing : mHorizontalSpacing;
    }

    private int getLineSize() {
        return getCellMain() + getMainSpacing();
    }

    private int getViewportMain() {
        return mHorizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getViewportCross() {
        return mHorizontal ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getCellsPerLine() {
        return Math.max(1, (getViewportCross() + getCrossSpacing()) / (getCellCross() + getCrossSpacing()));
    }

    private int getMaxScroll() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int lines = (count + getCellsPerLine() - 1) / getCellsPerLine();
        int content = lines * getLineSize() - getMainSpacing();
        return Math.max(0, content - getViewportMain());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutCells();
    }

    private void layoutCells() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, getMaxScroll()));

        int perLine = getCellsPerLine();
        int lineSize = getLineSize();
        int first = mScrollOffset / lineSize * perLine;
        int last = Math.min(count - 1, ((mScrollOffset + getViewportMain()) / lineSize + 1) * perLine - 1);

        // Cells that left the view go back to the scrap heap.
        for (int i = mActiveViews.size() - 1; i >= 0; i--) {
            int position = mActiveViews.keyAt(i);
            if (position < first || position > last) {
                View child = mActiveViews.valueAt(i);
                mActiveViews.removeAt(i);
                removeViewInLayout(child);
                addScrapView(position, child);
            }
        }

        int cellMain = getCellMain();
        int cellCross = getCellCross();
        for (int position = first; position <= last; position++) {
            View child = mActiveViews.get(position);
            if (child == null) {
                child = mAdapter.getView(position, takeScrapView(position), this);
                LayoutParams lp = child.getLayoutParams();
                addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
                mActiveViews.put(position, child);
            }
            int width = mHorizontal ? cellMain : cellCross;
            int height = mHorizontal ? cellCross : cellMain;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            int main = position / perLine * lineSize - mScrollOffset;
            int cross = position % perLine * (cellCross + getCrossSpacing());
            int childLeft = getPaddingLeft() + (mHorizontal ? main : cross);
            int childTop = getPaddingTop() + (mHorizontal ? cross : main);
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
    }

    private void addScrapView(int position, View view) {
        int type = mAdapter == null ? ListAdapter.IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position);
        if (type == ListAdapter.IGNORE_ITEM_VIEW_TYPE) {
            return;
        }
        ArrayList<View> scrap = mScrapViews.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrapViews.put(type, scrap);
        }
        scrap.add(view);
    }

    private View takeScrapView(int position) {
        ArrayList<View> scrap = mScrapViews.get(mAdapter.getItemViewType(position));
        return scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
    }

    private void scrollTo(int offset) {
        int clamped = Math.max(0, Math.min(offset, getMaxScroll()));
        if (clamped != mScrollOffset) {
            mScrollOffset = clamped;
            layoutCells();
            invalidate();
        }
    }

    // ---- touch: drag and fling along the scroll direction ----

    private float getMotion(MotionEvent event) {
        return mHorizontal ? event.getX() : event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotion = getMotion(event);
                // A touch during a fling stops it and is a drag.
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(getMotion(event) - mLastMotion) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotion = getMotion(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastMotion = getMotion(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                float motion = getMotion(event);
                if (!mIsBeingDragged && Math.abs(motion - mLastMotion) > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    scrollTo(mScrollOffset + Math.round(mLastMotion - motion));
                    mLastMotion = motion;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = Math.round(mHorizontal ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity());
                    mScroller.fling(0, mScrollOffset, 0, -velocity, 0, 0, 0, getMaxScroll());
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
        }
        return false;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
