package com.calnotro.mobile.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base for popups shown next to an anchor view. A subclass sets its content with setContentView,
 * calls preShow() and then shows the window itself.
 */
public class CustomPopupWindow {
    protected final View anchor;
    protected final PopupWindow window;
    protected final WindowManager windowManager;

    private View root;

    public CustomPopupWindow(View anchor) {
        this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
        this.windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Prepares the window: content, a background (needed for outside touches to dismiss it),
     * wrap-content size, touchable and focusable.
     */
    @SuppressWarnings("deprecation")
    protected void preShow() {
        window.setBackgroundDrawable(new BitmapDrawable());

        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);

        window.setContentView(root);
    }

    public void setContentView(View root) {
        this.root = root;
        window.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }
}
