package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Indexed country list. The index bar can be hidden while the search field is in use.
 */
public class CountryIndexableListView extends IndexableListView {

    public CountryIndexableListView(Context context) {
        super(context);
    }

    public CountryIndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountryIndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void hideScroller() {
        setScrollerHidden(true);
    }

    public void showScroller() {
        setScrollerHidden(false);
    }
}
