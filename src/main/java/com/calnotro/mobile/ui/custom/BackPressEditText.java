package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that hands the back key to a listener before the input method handles it, so a screen
 * can react to back while the keyboard is open.
 */
public class BackPressEditText extends EditText {
    private OnBackPressListener mListener;

    public BackPressEditText(Context context)
    {
        super(context);
        init();
    }

    public BackPressEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BackPressEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back released with a listener set is consumed; everything else is dispatched normally
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP
                && mListener != null) {
            mListener.onBackPress();
        } else {
            result = super.onKeyPreIme(keyCode, event);
        }
        return result;
    }

    /**
     * Passing null restores normal back handling, because every key then goes through
     * the default onKeyPreIme handling.
     */
    public void setOnBackPressListener(OnBackPressListener listener) {
        mListener = listener;
    }

    public interface OnBackPressListener{
        public void onBackPress();
    }
}
