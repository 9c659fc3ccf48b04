package com.calnotro.mobile.common.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * View holder for list rows: child views found once are kept in the row's tag.
 */
public class ListViewUtils {

    @SuppressWarnings("unchecked")
    public static View getView(View parent, int id) {
        SparseArray<View> holder = (SparseArray<View>) parent.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            parent.setTag(holder);
        }

        View child = holder.get(id);
        if (child == null) {
            child = parent.findViewById(id);
            holder.put(id, child);
        }
        return child;
    }
}
