package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for PhotoView pages. A pinch zoom can make ViewPager's touch interception throw
 * IllegalArgumentException (pointer index out of range); that touch is then just not intercepted.
 * A locked pager does not page at all.
 */
public class HackyViewPager extends ViewPager {

    private boolean mIsLocked;

    public HackyViewPager(Context context) {
        super(context);
        mIsLocked = false;
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsLocked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mIsLocked) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsLocked) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public boolean isLocked() {
        return mIsLocked;
    }
}
