/*
 * Popup of fixed color swatches. After inflation, each child of the ll_popup group is tinted with
 * the color at its position and tagged with that index. A click reports the hex string to the
 * listener, records the index and hides the popup; getSelectedColor and getColor read the index
 * back, with -1 meaning nothing has been picked. The static helpers use the same two parallel
 * arrays to give default colors and the text color paired with a bubble color.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotro.mobile.R;

public class ColorPickerView extends RelativeLayout
{
    /**
     * Parallel to sTextColors: index i of each array describes the same swatch, so both arrays
     * must keep the same length and order.
     */
    private static String[] sColors     = new String[] { "#ff4c3b", "#fed32e", "#59b43d", "#3a93e1", "#6363e2", "#000000", "#ffffff" };
    private static String[] sTextColors = new String[] { "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#000000" };

    protected final String            TAG = getClass().getSimpleName();
    private OnColorPickerListener     mListener;
    private int                       mColorIndex;

    public ColorPickerView(Context context)
    {
        super(context);
        initialize();
    }

    public ColorPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        try
        {
            initComponents();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize()
    {
        // -1 is the no-selection marker that getSelectedColor and getColor check for.
        mColorIndex = -1;
    }

    private void initComponents()
    {
        ViewGroup rl_popup = (ViewGroup) findViewById(R.id.ll_popup);
        int count = rl_popup.getChildCount();
        // Child i uses array index i, so ll_popup must have at most seven children; an eighth
        // would throw out of bounds, which onFinishInflate only prints.
        for (int i = 0; i < count; i++)
        {
            ViewGroup childGroup = (ViewGroup) rl_popup.getChildAt(i);
            TextView child = (TextView) childGroup.getChildAt(0);
            child.setTextColor(Color.parseColor(sTextColors[i]));
            // SRC_ATOP tints the existing background drawable with the swatch color and keeps the
            // drawable's shape.
            child.getBackground().setColorFilter(Color.parseColor(sColors[i]), PorterDuff.Mode.SRC_ATOP);
            childGroup.setTag(i);
            childGroup.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int index = (Integer) v.getTag();
                    String color = sColors[index];
                    // The listener runs before mColorIndex changes, so getSelectedColor called
                    // inside the callback still returns the previous pick.
                    if (mListener != null)
                    {
                        mListener.onColorItemClick(color);
                    }
                    mColorIndex = index;
                    hide();
                }
            });
        }
    }

    @Override
    public boolean isShown()
    {
        // Checks only this view's own visibility, unlike View.isShown, which also requires every
        // ancestor to be visible.
        return getVisibility() == View.VISIBLE;
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        setVisibility(View.GONE);
    }

    public void setListener(OnColorPickerListener listener)
    {
        mListener = listener;
    }

    public String getSelectedColor()
    {
        return mColorIndex == -1 ? null : sColors[mColorIndex];
    }

    public int getColor()
    {
        int colorIndex = mColorIndex;
        if (colorIndex == -1)
        {
            // With nothing picked, index 3 is used, which is the same entry getDefaultColor
            // returns.
            colorIndex = 3;
        }
        return Color.parseColor(sColors[colorIndex]);
    }

    /* static methods */
    public static int getDefaultColor()
    {
        return Color.parseColor(sColors[3]);
    }

    public static int getDefaultTextColor()
    {
        return Color.parseColor(sTextColors[0]);
    }

    public static int getFriendDefaultColor()
    {
        String color = sColors[6];
        return Color.parseColor(color);
    }

    public static int getTextColor(int bubbleColor)
    {
        // Linear scan over parsed ints. parseColor of a six-digit string gives full alpha, so a
        // bubble color with any other alpha never matches and ends in Color.BLACK. Example:
        // getFriendDefaultColor() matches index 6 and returns sTextColors[6].
        for (int i = 0; i < sColors.length; i++)
        {
            int color = Color.parseColor(sColors[i]);
            if (color == bubbleColor)
            {
                return Color.parseColor(sTextColors[i]);
            }
        }
        return Color.BLACK;
    }

    /* interfaces */
    public interface OnColorPickerListener
    {
        public void onColorItemClick(String color);
    }
}
