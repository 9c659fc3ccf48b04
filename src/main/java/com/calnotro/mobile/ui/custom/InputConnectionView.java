/*
 * Lets a layout act as the soft keyboard's input target without holding any text.
 * onCreateInputConnection asks for a numeric keyboard with no action button and hands out one
 * reused EditableInputConnection. That connection turns key releases and deletions into onKeyClick
 * calls on the listener set through setOnInputConnectionViewListener. The back key is intercepted
 * in onKeyPreIme and reported as onBackPress on release. With no listener set, all of these events
 * are dropped.
 */
package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

public class InputConnectionView extends RelativeLayout {
    /**
     * Created on the first onCreateInputConnection call and returned again on every later call, so
     * the keyboard keeps talking to the same connection.
     */
    private EditableInputConnection mConnection;

    private OnInputConnectionViewListener mListener;

    public InputConnectionView(Context context)
    {
        super(context);
        initialize();
    }

    public InputConnectionView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public InputConnectionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize()
    {
    }

    public void setOnInputConnectionViewListener(OnInputConnectionViewListener listener) {
        mListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.actionLabel = null;
        outAttrs.label = "InputConnectionView";
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE;
        if (mConnection == null) {
            mConnection = new EditableInputConnection(this);
        }
        return mConnection;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is consumed on both press and release, so it never reaches the keyboard; only the
        // release notifies the listener.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                if (mListener != null) {
                    mListener.onBackPress();
                }
            }
        } else {
            result = super.onKeyPreIme(keyCode, event);
        }
        return result;
    }

    // Forwards key presses from the soft keyboard to the listener instead of editing text
    public class EditableInputConnection extends BaseInputConnection
    {
        public EditableInputConnection(View targetview)
        {
            // Passing false makes this a connection that is not a full text editor.
            super(targetview, false);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event)
        {
            int action = event.getAction();
            int key = event.getKeyCode();
            // Only releases are reported, so one tap gives one onKeyClick; returning false reports
            // the event as not handled.
            if (action == KeyEvent.ACTION_UP && mListener != null) {
                mListener.onKeyClick(key);
            }
            return false;
        }

        @Override
        public boolean deleteSurroundingText(int before, int after)
        {
            // Reported as a delete key press
            if (mListener != null) {
                // The counts are ignored, so a request to delete 3 characters before the cursor
                // still gives a single KEYCODE_DEL click.
                mListener.onKeyClick(KeyEvent.KEYCODE_DEL);
            }
            return false;
        }
    }

    public interface OnInputConnectionViewListener{
        public void onKeyClick(int keyCode);
        public void onBackPress();
    }
}
