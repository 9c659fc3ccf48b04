// Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase: a
// vertical layout holding a loading header and the refreshable view. Pulling the view down from its
// top past the header's height and letting go shows the header spinning and calls onRefresh, until
// onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Only a pull from the top is supported; the library's modes for pulling from the bottom or from
 * both ends are absent.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    private static final float FRICTION = 2.0f;
    private static final int HEADER_HEIGHT_DP = 60;

    private final T mRefreshableView;
    private final FrameLayout mRefreshableViewWrapper;
    private final LoadingLayout mHeaderLayout;
    private final int mHeaderHeight;
    private final int mTouchSlop;

    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mIsRefreshing;
    private boolean mIsBeingDragged;
    private float mInitialMotionY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = Math.round(HEADER_HEIGHT_DP * getResources().getDisplayMetrics().density);

        mHeaderLayout = new LoadingLayout(context);
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mRefreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Makes the wrapped view; attrs are the XML attributes of this view.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the wrapped view shows its top, so a pull down means a refresh.
     */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return mHeaderLayout;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Hides the header once the refresh is done; does nothing when no refresh is showing.
     */
    public void onRefreshComplete() {
        if (mIsRefreshing) {
            mIsRefreshing = false;
            mHeaderLayout.reset();
            setHeaderHeight(0);
        }
    }

    /**
     * While refreshing, touches pass on to the wrapped view here, whereas the library by default
     * intercepts them until onRefreshComplete.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mInitialMotionY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsRefreshing && !mIsBeingDragged && isReadyForPull()
                        && event.getY() - mInitialMotionY > mTouchSlop) {
                    mIsBeingDragged = true;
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
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch: a pull may start here.
                mInitialMotionY = event.getY();
                return !mIsRefreshing && isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && !mIsRefreshing && isReadyForPull()
                        && event.getY() - mInitialMotionY > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    // The header grows by the finger's travel divided by FRICTION by changing its
                    // height, where the library scrolls this layout instead.
                    int height = Math.max(0, Math.round((event.getY() - mInitialMotionY) / FRICTION));
                    setHeaderHeight(height);
                    mHeaderLayout.onPull((float) height / mHeaderHeight);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // The header jumps to its full or zero height at once and onRefresh runs right
                    // away, whereas the library smooth-scrolls first and calls the listener when
                    // that scroll ends.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && mHeaderLayout.getLayoutParams().height >= mHeaderHeight) {
                        setRefreshing();
                    } else {
                        mHeaderLayout.reset();
                        setHeaderHeight(0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void setRefreshing() {
        mIsRefreshing = true;
        setHeaderHeight(mHeaderHeight);
        mHeaderLayout.refreshing();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    private void setHeaderHeight(int height) {
        LayoutParams lp = (LayoutParams) mHeaderLayout.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            mHeaderLayout.setLayoutParams(lp);
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }
}
