package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calnotro.mobile.R;

/**
 * BackPressEditText with a clear button at its right end. The button shows while the field has
 * focus and text; tapping it empties the field.
 */
public class ClearableBackPressEditText extends BackPressEditText {

    private Drawable mClearDrawable;

    public ClearableBackPressEditText(Context context) {
        super(context);
        init();
    }

    public ClearableBackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableBackPressEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        mClearDrawable = getResources().getDrawable(R.drawable.button_common_edit_clear);
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        updateClearButton();
    }

    /**
     * Handled here rather than through a focus listener, so a listener set by the screen is kept.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isClearButtonShown()) {
            int left = getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth();
            if (event.getX() >= left) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    private boolean isClearButtonShown() {
        // Null while the EditText constructor is still running.
        return mClearDrawable != null && getCompoundDrawables()[2] == mClearDrawable;
    }

    private void updateClearButton() {
        // onTextChanged runs from the EditText constructor, before init.
        if (mClearDrawable == null) {
            return;
        }

        boolean isVisible = hasFocus() && getText().length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = isVisible ? mClearDrawable : null;

        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }
}
