/*
 * My-posts tab of the advice board. Its MY type makes getCategory send "my" with each request.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.calnotro.mobile.ui.view.AdviceView.ListType;

/**
 * 내가쓴글 리스트
 *
 */
public class AdviceMyListView extends AdviceBaseListView {

    public AdviceMyListView(Context context) {
        this(context, null);
    }

    public AdviceMyListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdviceMyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ListType getListType() {
        return ListType.MY;
    }

}
