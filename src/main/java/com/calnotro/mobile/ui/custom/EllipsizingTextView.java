package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that cuts its full text to maxLines (from XML or setMaxLines) and ends it with "...".
 * After each layout of a new text, listeners are told whether the text was cut.
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "...";

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    // setText, setMaxLines and setLineSpacing run from the TextView constructor before field
    // initializers, so none of these fields has an initializer; the list is created on first use.
    private List<EllipsizeListener> mEllipsizeListeners;
    private boolean mIsStale;
    private boolean mProgrammaticChange;
    private String mFullText;
    private int mMaxLines;
    private boolean mHasMaxLines;
    private float mLineSpacingMultiplier;
    private float mLineAdditionalVerticalPadding;
    private boolean mHasLineSpacing;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (mEllipsizeListeners == null) {
            mEllipsizeListeners = new ArrayList<EllipsizeListener>();
        }
        mEllipsizeListeners.add(listener);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        mMaxLines = maxLines;
        mHasMaxLines = true;
        mIsStale = true;
    }

    @Override
    public int getMaxLines() {
        return mHasMaxLines ? mMaxLines : Integer.MAX_VALUE;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        mLineAdditionalVerticalPadding = add;
        mLineSpacingMultiplier = mult;
        mHasLineSpacing = true;
        super.setLineSpacing(add, mult);
        mIsStale = true;
    }

    /**
     * Sets the text to cut. The cut is made at the next draw, when the width is known.
     */
    public void setFullText(String text) {
        mFullText = text;
        mIsStale = true;

        mProgrammaticChange = true;
        try {
            setText(text);
        } finally {
            mProgrammaticChange = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (!mProgrammaticChange) {
            mFullText = (text == null) ? null : text.toString();
            mIsStale = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mIsStale = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        int maxLines = getMaxLines();
        String workingText = (mFullText == null) ? "" : mFullText;
        boolean ellipsized = false;

        if (maxLines != Integer.MAX_VALUE && maxLines > 0) {
            Layout layout = createWorkingLayout(workingText);

            if (layout.getLineCount() > maxLines) {
                workingText = workingText.substring(0, layout.getLineEnd(maxLines - 1)).trim();

                // Drops characters until the text and the ellipsis fit into maxLines.
                while (workingText.length() > 0
                        && createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
                    workingText = workingText.substring(0, workingText.length() - 1).trim();
                }

                workingText = workingText + ELLIPSIS;
                ellipsized = true;
            }
        }

        if (!workingText.equals(getText().toString())) {
            mProgrammaticChange = true;
            try {
                setText(workingText);
            } finally {
                mProgrammaticChange = false;
            }
        }

        mIsStale = false;

        // Reported after every cut, not only on change: a recycled list row resets its own
        // "more" label before setting a new text.
        if (mEllipsizeListeners != null) {
            for (EllipsizeListener listener : mEllipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Layout createWorkingLayout(String workingText) {
        float multiplier = mHasLineSpacing ? mLineSpacingMultiplier : 1.0f;
        float padding = mHasLineSpacing ? mLineAdditionalVerticalPadding : 0.0f;
        int width = Math.max(getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(), 0);

        return new StaticLayout(workingText, getPaint(), width,
                Layout.Alignment.ALIGN_NORMAL, multiplier, padding, false);
    }
}
