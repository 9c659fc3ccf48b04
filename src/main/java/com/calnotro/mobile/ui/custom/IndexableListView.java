/*
 * Draws a tappable letter index down the right edge of the list and, while the user drags on it, a
 * large label of the current section in the middle. The section labels come from the adapter's
 * SectionIndexer, found under the HeaderViewListAdapter that ListView wraps around adapters with
 * footers. The bar rectangle is set in onSizeChanged and the labels are read again on every draw,
 * so the bar appears only after the first layout and once the adapter has sections. Touch handling
 * claims a gesture that starts on the bar, then maps each y position to a section and scrolls
 * there with setSelection.
 */
package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with a section index bar along its right edge, built from the adapter's SectionIndexer.
 * setFastScrollEnabled(true) turns the bar on (instead of the platform fast scroller). Touching or
 * dragging on the bar jumps to the section under the finger and shows its title in the middle.
 * Call refresh() when the adapter's sections change.
 */
public class IndexableListView extends ListView {

    // setFastScrollEnabled may run from the ListView constructor, before field initializers, so
    // these fields have none.
    private boolean mIsFastScrollEnabled;
    /**
     * Hides the bar from setScrollerHidden without touching mIsFastScrollEnabled, so showing it
     * again restores the previous state.
     */
    private boolean mIsScrollerHidden;

    /**
     * True from an ACTION_DOWN on the bar until ACTION_UP or ACTION_CANCEL; while set, the bar
     * gets its rounded background and the preview is drawn.
     */
    private boolean mIsIndexing;
    /**
     * Index into mSections of the section under the finger, or -1 when none is being shown.
     */
    private int mCurrentSection;
    /**
     * Labels cached from the indexer; null when there is no SectionIndexer or it has no sections
     * yet.
     */
    private String[] mSections;

    /**
     * Null until the first onSizeChanged, which keeps isIndexBarShown() false before layout.
     */
    private RectF mIndexBarRect;
    private float mIndexBarWidth;
    private float mIndexBarMargin;
    private float mIndexBarPadding;
    private float mPreviewSize;

    private Paint mIndexBarPaint;
    private Paint mIndexPaint;
    private Paint mPreviewPaint;
    private Paint mPreviewTextPaint;

    public IndexableListView(Context context) {
        super(context);
        init();
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Sizes are given in dp and text in sp; with density 2.0 the bar is 40 px wide, 4 px from
        // the edges, with 8 px padding at each end, and the preview square is 120 px.
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        mCurrentSection = -1;
        mIndexBarWidth = 20 * density;
        mIndexBarMargin = 2 * density;
        mIndexBarPadding = 4 * density;
        mPreviewSize = 60 * density;

        mIndexBarPaint = new Paint();
        mIndexBarPaint.setAntiAlias(true);
        mIndexBarPaint.setColor(Color.argb(48, 0, 0, 0));

        mIndexPaint = new Paint();
        mIndexPaint.setAntiAlias(true);
        mIndexPaint.setColor(Color.parseColor("#FF697689"));
        mIndexPaint.setTextAlign(Paint.Align.CENTER);
        mIndexPaint.setTextSize(11 * scaledDensity);

        mPreviewPaint = new Paint();
        mPreviewPaint.setAntiAlias(true);
        mPreviewPaint.setColor(Color.argb(160, 0, 0, 0));

        mPreviewTextPaint = new Paint();
        mPreviewTextPaint.setAntiAlias(true);
        mPreviewTextPaint.setColor(Color.WHITE);
        mPreviewTextPaint.setTextAlign(Paint.Align.CENTER);
        mPreviewTextPaint.setTextSize(36 * scaledDensity);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        // The platform fast scroller is not used; the index bar takes its place.
        mIsFastScrollEnabled = enabled;
        // Reads the sections at once so the bar can appear without waiting for a data change.
        refresh();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // A new adapter may bring different sections, or none, so the cache is rebuilt.
        refresh();
    }

    /**
     * Re-reads the adapter's sections and redraws the index bar.
     */
    public void refresh() {
        mSections = readSections();
        invalidate();
    }

    /**
     * Shows or hides the index bar without changing whether it is enabled.
     */
    protected void setScrollerHidden(boolean isHidden) {
        mIsScrollerHidden = isHidden;
        // Hiding while the user drags would otherwise leave the preview label drawn when the bar
        // comes back.
        if (isHidden) {
            mIsIndexing = false;
            mCurrentSection = -1;
        }
        invalidate();
    }

    private SectionIndexer getSectionIndexer() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter once header or footer views exist, and the wrapper does not
        // implement SectionIndexer itself.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        if (adapter instanceof SectionIndexer) {
            return (SectionIndexer) adapter;
        }
        return null;
    }

    private String[] readSections() {
        SectionIndexer indexer = getSectionIndexer();
        if (indexer == null) {
            return null;
        }

        // Null until the adapter has built its sections.
        Object[] sections = indexer.getSections();
        if (sections == null) {
            return null;
        }

        String[] result = new String[sections.length];
        for (int i = 0; i < sections.length; i++) {
            // String.valueOf turns each section object into its label; a null entry becomes the
            // text "null".
            result[i] = String.valueOf(sections[i]);
        }
        return result;
    }

    private boolean isIndexBarShown() {
        // The length check also keeps getSectionHeight() and selectSection() from dividing by zero
        // sections.
        return mIsFastScrollEnabled && !mIsScrollerHidden && mIndexBarRect != null
                && mSections != null && mSections.length > 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: width 1080 with a 4 px margin and a 40 px bar gives left 1036 and right 1076,
        // running from 4 px to 4 px above the bottom.
        mIndexBarRect = new RectF(w - mIndexBarMargin - mIndexBarWidth, mIndexBarMargin,
                w - mIndexBarMargin, h - mIndexBarMargin);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The adapters update their sections when their data changes, so they are read again
        // for every frame.
        mSections = readSections();

        if (!isIndexBarShown()) {
            return;
        }

        if (mIsIndexing) {
            // Half the bar width as corner radius gives the background fully round ends.
            float radius = mIndexBarWidth / 2;
            canvas.drawRoundRect(mIndexBarRect, radius, radius, mIndexBarPaint);
        }

        float sectionHeight = getSectionHeight();
        // ascent is negative and descent positive, so their mean is the distance from baseline to
        // glyph centre; subtracting it centres each label on centerY.
        float textOffset = (mIndexPaint.descent() + mIndexPaint.ascent()) / 2;
        for (int i = 0; i < mSections.length; i++) {
            // Example: a 1000 px tall bar with 8 px padding and 26 sections gives 984 / 26 ≈ 37.8
            // px per section; section 0 is centred at top + 8 + 18.9.
            float centerY = mIndexBarRect.top + mIndexBarPadding + sectionHeight * i + sectionHeight / 2;
            canvas.drawText(mSections[i], mIndexBarRect.centerX(), centerY - textOffset, mIndexPaint);
        }

        // The range check guards against the sections having shrunk since mCurrentSection was
        // chosen.
        if (mIsIndexing && mCurrentSection >= 0 && mCurrentSection < mSections.length) {
            float left = (getWidth() - mPreviewSize) / 2;
            float top = (getHeight() - mPreviewSize) / 2;
            RectF previewRect = new RectF(left, top, left + mPreviewSize, top + mPreviewSize);
            float radius = mPreviewSize / 8;
            canvas.drawRoundRect(previewRect, radius, radius, mPreviewPaint);

            float previewTextOffset = (mPreviewTextPaint.descent() + mPreviewTextPaint.ascent()) / 2;
            canvas.drawText(mSections[mCurrentSection], previewRect.centerX(),
                    previewRect.centerY() - previewTextOffset, mPreviewTextPaint);
        }
    }

    private float getSectionHeight() {
        // Padding is taken off both ends before the remaining height is shared equally among the
        // labels.
        return (mIndexBarRect.height() - 2 * mIndexBarPadding) / mSections.length;
    }

    private boolean contains(float x, float y) {
        // No right bound is tested, so a touch in the margin to the right of the bar also counts
        // as on the bar.
        return x >= mIndexBarRect.left && y >= mIndexBarRect.top && y <= mIndexBarRect.bottom;
    }

    private void selectSection(float y) {
        // The int cast truncates toward zero. Example with the 37.8 px sections above: y = top + 8
        // + 88 gives 2.3, so section 2; a y above the first label or below the last is clamped
        // into range.
        int section = (int) ((y - mIndexBarRect.top - mIndexBarPadding) / getSectionHeight());
        if (section < 0) {
            section = 0;
        } else if (section >= mSections.length) {
            section = mSections.length - 1;
        }

        mCurrentSection = section;

        SectionIndexer indexer = getSectionIndexer();
        if (indexer != null) {
            // Section positions count adapter rows; header views come before them.
            setSelection(indexer.getPositionForSection(section) + getHeaderViewsCount());
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isIndexBarShown() && ev.getAction() == MotionEvent.ACTION_DOWN
                && contains(ev.getX(), ev.getY())) {
            // Claiming the gesture at ACTION_DOWN keeps list rows from getting the press when it
            // starts on the bar.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isIndexBarShown()) {
            switch (ev.getAction()) {
            // A press outside the bar falls through to normal ListView scrolling.
            case MotionEvent.ACTION_DOWN:
                if (contains(ev.getX(), ev.getY())) {
                    mIsIndexing = true;
                    selectSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves keep selecting even after the finger leaves the bar, since selectSection
                // clamps y to the first or last section.
                if (mIsIndexing) {
                    selectSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the drag clears the preview and redraws so the bar background and label
                // disappear.
                if (mIsIndexing) {
                    mIsIndexing = false;
                    mCurrentSection = -1;
                    invalidate();
                    return true;
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
