// Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.ILoadingLayout: the
// indicator shown above the list while it is pulled and while it refreshes.
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
    void setLoadingDrawable(Drawable drawable);
}
