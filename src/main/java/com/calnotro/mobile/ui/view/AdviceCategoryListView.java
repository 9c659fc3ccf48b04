/*
 * Category tab of the advice board. It reuses the base list and only adds a settable category,
 * which getCategory sends with each request.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.calnotro.mobile.ui.view.AdviceView.ListType;

/**
 * 카테고리 리스트, 랜덤이랑 오버라이드 될게 거의 엄서서, 그냥 상속. 그리고 카테고리를 설정하는게 조금 다르다.
 *
 */
public class AdviceCategoryListView extends AdviceBaseListView {

    public AdviceCategoryListView(Context context) {
        this(context, null);
    }

    public AdviceCategoryListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdviceCategoryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hides any empty view before reloading with the new category, so a stale empty state isn't
     * shown.
     */
    public void updateCategory(String category) {
        clearEmptyView();
        mCategory = category;
        load(true);
    }

    /**
     * Stores the category without loading. It takes effect on the next load.
     */
    public void setCategory(String category) {
        mCategory = category;
    }

    @Override
    protected ListType getListType() {
        return ListType.CATEGORY;
    }

}
