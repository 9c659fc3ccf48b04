/*
 * New-posts tab of the advice board. Its NEW type sets the adapter's NEW flag and sends an empty
 * category.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.calnotro.mobile.ui.view.AdviceView.ListType;

/**
 * 새 글 리스트
 */
public class AdviceNewListView extends AdviceBaseListView {

    public AdviceNewListView(Context context) {
        this(context, null);
    }

    public AdviceNewListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdviceNewListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ListType getListType() {
        return ListType.NEW;
    }

}
