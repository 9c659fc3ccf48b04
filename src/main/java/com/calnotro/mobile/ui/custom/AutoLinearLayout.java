/*
 * Flows the visible children along a main axis (left to right for orientation 0, top to bottom
 * otherwise) and starts a new line whenever the next child, margins included, would pass the
 * padded limit. onMeasure and onLayout run the same splitting pass over the measured sizes.
 * onMeasure turns the longest line and the summed line thicknesses into the layout's own size.
 * onLayout relies on the measurements from that pass and places each line by gravity along the
 * main axis and each child by gravity across its line.
 */
package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.calnotro.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out one after another and wraps to a new line when the next child no longer
 * fits (auto_orientation 0: rows that wrap downwards; 1: columns that wrap to the right).
 * auto_gravity places each line inside the layout (for rows: left, center_horizontal or right;
 * for columns: top, center_vertical or bottom) and each child inside its line.
 */
public class AutoLinearLayout extends ViewGroup {

    /**
     * Only equality with this value is tested, so any other auto_orientation value gives the
     * vertical, column-wrapping mode.
     */
    private static final int HORIZONTAL = 0;

    private int mOrientation = HORIZONTAL;
    /**
     * Used when no auto_gravity attribute is given: lines start at the left or top, and children
     * sit at the start of their line.
     */
    private int mGravity = Gravity.LEFT | Gravity.TOP;

    public AutoLinearLayout(Context context) {
        super(context);
    }

    public AutoLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoLinearLayout);
        // Only this constructor reads attributes; the single-argument constructor keeps the
        // horizontal, left-top defaults.
        mOrientation = a.getInt(R.styleable.AutoLinearLayout_auto_orientation, HORIZONTAL);
        mGravity = a.getInt(R.styleable.AutoLinearLayout_auto_gravity, mGravity);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        boolean isHorizontal = (mOrientation == HORIZONTAL);
        int limit;
        if (isHorizontal) {
            // With no width bound the limit is Integer.MAX_VALUE, so every child stays on one
            // line.
            limit = (widthMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : widthSize - paddingH;
        } else {
            limit = (heightMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : heightSize - paddingV;
        }

        // main = along a line, cross = across lines
        int lineMain = 0;
        int lineCross = 0;
        int maxMain = 0;
        int totalCross = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Padding and the child's margins are taken off inside measureChildWithMargins;
            // getChildWidth and getChildHeight add the margins back for line breaking.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

            int childMain = isHorizontal ? getChildWidth(child) : getChildHeight(child);
            int childCross = isHorizontal ? getChildHeight(child) : getChildWidth(child);

            // The lineMain > 0 test keeps at least one child on every line, so a child longer than
            // the limit gets a line of its own instead of an empty line before it. Example: limit
            // 300, children 120, 120 and 100 wide; after 240, 240 + 100 = 340 > 300, so the third
            // child opens line two.
            if (lineMain > 0 && lineMain + childMain > limit) {
                maxMain = Math.max(maxMain, lineMain);
                totalCross += lineCross;
                lineMain = 0;
                lineCross = 0;
            }

            lineMain += childMain;
            lineCross = Math.max(lineCross, childCross);
        }
        // Closes the last line, which the loop never flushes. With no visible children both sums
        // stay 0 and the size is just the padding.
        maxMain = Math.max(maxMain, lineMain);
        totalCross += lineCross;

        int width;
        int height;
        if (isHorizontal) {
            width = maxMain + paddingH;
            height = totalCross + paddingV;
        } else {
            width = totalCross + paddingH;
            height = maxMain + paddingV;
        }

        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());

        // resolveSize keeps the wanted size under an AT_MOST bound and takes the given size under
        // EXACTLY.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean isHorizontal = (mOrientation == HORIZONTAL);
        int width = r - l;
        int height = b - t;

        // Taken from the final bounds passed to onLayout rather than from the measure specs.
        int limit = isHorizontal
                ? width - getPaddingLeft() - getPaddingRight()
                : height - getPaddingTop() - getPaddingBottom();

        // Splits the children into lines exactly as onMeasure did.
        List<List<View>> lines = new ArrayList<List<View>>();
        List<Integer> lineMains = new ArrayList<Integer>();
        List<Integer> lineCrosses = new ArrayList<Integer>();

        List<View> line = new ArrayList<View>();
        int lineMain = 0;
        int lineCross = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Reuses the measurements from onMeasure; no child is measured again here.
            int childMain = isHorizontal ? getChildWidth(child) : getChildHeight(child);
            int childCross = isHorizontal ? getChildHeight(child) : getChildWidth(child);

            if (lineMain > 0 && lineMain + childMain > limit) {
                lines.add(line);
                lineMains.add(lineMain);
                lineCrosses.add(lineCross);
                line = new ArrayList<View>();
                lineMain = 0;
                lineCross = 0;
            }

            line.add(child);
            lineMain += childMain;
            lineCross = Math.max(lineCross, childCross);
        }
        // Flushes the last line. It is skipped when no child is visible, leaving lines empty and
        // nothing to place.
        if (!line.isEmpty()) {
            lines.add(line);
            lineMains.add(lineMain);
            lineCrosses.add(lineCross);
        }

        // The mask is split once so that main-axis and cross-axis gravity can be picked per
        // orientation below.
        int horizontalGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int verticalGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;

        int crossPos = isHorizontal ? getPaddingTop() : getPaddingLeft();

        for (int i = 0; i < lines.size(); i++) {
            List<View> children = lines.get(i);
            // Space left on this line. Example: limit 300 and a 240 line leave 60, so centre
            // gravity starts the line at padding + 30, and right or bottom gravity starts it at
            // padding + 60.
            int free = limit - lineMains.get(i);
            int crossSize = lineCrosses.get(i);

            int mainPos = isHorizontal ? getPaddingLeft() : getPaddingTop();
            int mainGravity = isHorizontal ? horizontalGravity : verticalGravity;
            // Only exact matches are tested, so LEFT, TOP or any other value leaves the line at
            // its start.
            if (mainGravity == Gravity.CENTER_HORIZONTAL || mainGravity == Gravity.CENTER_VERTICAL) {
                mainPos += free / 2;
            } else if (mainGravity == Gravity.RIGHT || mainGravity == Gravity.BOTTOM) {
                mainPos += free;
            }

            for (View child : children) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int left;
                int top;
                if (isHorizontal) {
                    int offset = crossOffset(verticalGravity, crossSize - getChildHeight(child));
                    left = mainPos + lp.leftMargin;
                    top = crossPos + offset + lp.topMargin;
                    // Advances by the margin-inclusive width, so the next child's left margin
                    // follows this child's right margin.
                    mainPos += getChildWidth(child);
                } else {
                    int offset = crossOffset(horizontalGravity, crossSize - getChildWidth(child));
                    left = crossPos + offset + lp.leftMargin;
                    top = mainPos + lp.topMargin;
                    mainPos += getChildHeight(child);
                }

                // Children get exactly their measured size; margins only shift their origin.
                child.layout(left, top, left + childWidth, top + childHeight);
            }

            // Lines stack with no gap, and each line is as thick as its thickest child.
            crossPos += crossSize;
        }
    }

    /**
     * Places a child inside the thickness of its line.
     */
    private int crossOffset(int gravity, int free) {
        // Both centre constants are accepted because the caller passes vertical gravity for rows
        // and horizontal gravity for columns.
        if (gravity == Gravity.CENTER_VERTICAL || gravity == Gravity.CENTER_HORIZONTAL) {
            return free / 2;
        } else if (gravity == Gravity.BOTTOM || gravity == Gravity.RIGHT) {
            return free;
        }
        return 0;
    }

    private int getChildWidth(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // Line breaking, measuring and advancing all use this same margin-inclusive size, so
        // onMeasure and onLayout form identical lines.
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int getChildHeight(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When a child is added with params that fail this check, ViewGroup converts them through
        // generateLayoutParams(LayoutParams), so the casts to MarginLayoutParams hold.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Children may come with another layout's params (for example RelativeLayout's); only
        // their size and margins are used here.
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        // Plain LayoutParams keep their width and height and get zero margins.
        return new MarginLayoutParams(p);
    }
}
