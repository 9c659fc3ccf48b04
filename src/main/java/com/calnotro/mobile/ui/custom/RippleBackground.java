/*
 * Builds a set of expanding, fading circle views behind the layout's children and drives them with
 * a single AnimatorSet. init reads the look from the XML attributes, adds one circle view per ring
 * at the bottom of the child order, and gives each ring scale and alpha animators that start a
 * fixed delay after the ring before it. startRippleAnimation makes the rings visible and starts
 * the set, stopRippleAnimation ends it and hides them, and mAnimationRunning is the flag both
 * share with the set's end listener. With the one-argument constructor init does not run, no rings
 * exist and startRippleAnimation does nothing because mAnimatorSet stays null.
 */
package com.calnotro.mobile.ui.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.calnotro.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout that can play expanding rings (ripples) behind its children. The look comes from the
 * RippleBackground attributes: rb_color, rb_strokeWidth, rb_radius, rb_duration (ms),
 * rb_rippleAmount (rings, started one after another), rb_scale (final size), rb_type (0 fill,
 * 1 stroke) and rb_repeat (repeat count, -1 for endless).
 */
public class RippleBackground extends RelativeLayout {

    /**
     * Defaults used when the XML leaves an attribute out.
     */
    private static final int DEFAULT_RIPPLE_COUNT = 6;
    private static final int DEFAULT_DURATION_TIME = 3000;
    private static final float DEFAULT_SCALE = 6.0f;
    /**
     * rb_type value for filled circles; any other value draws outlines.
     */
    private static final int DEFAULT_FILL_TYPE = 0;
    /**
     * A repeat count of 0 plays each ring once.
     */
    private static final int DEFAULT_REPEAT = 0;

    private int mRippleColor;
    private float mRippleStrokeWidth;
    private float mRippleRadius;
    private int mRippleDurationTime;
    private int mRippleAmount;
    private float mRippleScale;
    private int mRippleType;
    private int mRippleRepeat;

    private Paint mPaint;
    private boolean mAnimationRunning = false;
    private AnimatorSet mAnimatorSet;
    /**
     * Every ring view added by init, kept so they can be shown and hidden together.
     */
    private List<RippleView> mRippleViewList = new ArrayList<RippleView>();

    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        // The layout editor gets no rings and no animators.
        if (isInEditMode()) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
        mRippleColor = typedArray.getColor(R.styleable.RippleBackground_rb_color, getResources().getColor(android.R.color.holo_blue_dark));
        mRippleStrokeWidth = typedArray.getDimension(R.styleable.RippleBackground_rb_strokeWidth, 2.0f * getResources().getDisplayMetrics().density);
        mRippleRadius = typedArray.getDimension(R.styleable.RippleBackground_rb_radius, 64.0f * getResources().getDisplayMetrics().density);
        mRippleDurationTime = typedArray.getInt(R.styleable.RippleBackground_rb_duration, DEFAULT_DURATION_TIME);
        mRippleAmount = typedArray.getInt(R.styleable.RippleBackground_rb_rippleAmount, DEFAULT_RIPPLE_COUNT);
        mRippleScale = typedArray.getFloat(R.styleable.RippleBackground_rb_scale, DEFAULT_SCALE);
        mRippleType = typedArray.getInt(R.styleable.RippleBackground_rb_type, DEFAULT_FILL_TYPE);
        mRippleRepeat = typedArray.getInt(R.styleable.RippleBackground_rb_repeat, DEFAULT_REPEAT);
        // The attribute values are copied out above, so the TypedArray can be released here.
        typedArray.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        if (mRippleType == DEFAULT_FILL_TYPE) {
            // A filled circle has no outline, so zeroing the width makes both the view size and
            // the drawn radius depend on mRippleRadius alone.
            mRippleStrokeWidth = 0;
            mPaint.setStyle(Paint.Style.FILL);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
        }
        mPaint.setColor(mRippleColor);

        // Each ring starts a fraction of the duration after the previous one.
        int rippleDelay = mRippleDurationTime / Math.max(mRippleAmount, 1);

        // The view is large enough for radius plus stroke on each side; with a 128 px radius and a
        // 4 px stroke it is 264 px square, centred in the layout.
        LayoutParams rippleParams = new LayoutParams((int) (2 * (mRippleRadius + mRippleStrokeWidth)), (int) (2 * (mRippleRadius + mRippleStrokeWidth)));
        rippleParams.addRule(CENTER_IN_PARENT, TRUE);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        ArrayList<Animator> animatorList = new ArrayList<Animator>();

        for (int i = 0; i < mRippleAmount; i++) {
            RippleView rippleView = new RippleView(getContext());
            // Rings go under the children, which keep receiving touches.
            addView(rippleView, 0, rippleParams);
            mRippleViewList.add(rippleView);

            // Each ring grows from its own size to mRippleScale times it while its alpha goes from
            // 1 to 0, so it fades out as it widens.
            animatorList.add(createAnimator(rippleView, "ScaleX", 1.0f, mRippleScale, i * rippleDelay));
            animatorList.add(createAnimator(rippleView, "ScaleY", 1.0f, mRippleScale, i * rippleDelay));
            animatorList.add(createAnimator(rippleView, "Alpha", 1.0f, 0f, i * rippleDelay));
        }

        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A finite repeat count ends here; the rings are hidden again.
                if (mAnimationRunning) {
                    mAnimationRunning = false;
                    hideRipples();
                }
            }
        });
    }

    private ObjectAnimator createAnimator(View target, String property, float from, float to, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, from, to);
        // The repeat count goes on each animator, not on the set, so every ring loops on its own
        // after its start delay.
        animator.setRepeatCount(mRippleRepeat);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setDuration(mRippleDurationTime);
        return animator;
    }

    private void hideRipples() {
        for (RippleView rippleView : mRippleViewList) {
            rippleView.setVisibility(INVISIBLE);
        }
    }

    public void startRippleAnimation() {
        // Rings are created invisible and hidden again after each run, so they are made visible
        // before every start; a second call while running is ignored.
        if (!isRippleAnimationRunning() && mAnimatorSet != null) {
            for (RippleView rippleView : mRippleViewList) {
                rippleView.setVisibility(VISIBLE);
            }
            mAnimationRunning = true;
            mAnimatorSet.start();
        }
    }

    public void stopRippleAnimation() {
        if (isRippleAnimationRunning()) {
            mAnimationRunning = false;
            // end() jumps every animator to its final value, which also fires the end listener,
            // skipped here because the flag is already false.
            mAnimatorSet.end();
            hideRipples();
        }
    }

    public boolean isRippleAnimationRunning() {
        return mAnimationRunning;
    }

    private class RippleView extends View {

        public RippleView(Context context) {
            super(context);
            this.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Using half the smaller side keeps the circle inside the view even if it is not
            // square.
            int radius = (Math.min(getWidth(), getHeight())) / 2;
            // Shrinking the radius by the stroke width keeps the outline, drawn centred on the
            // circle edge, within the view; in fill mode the width is 0 and the circle fills the
            // view.
            canvas.drawCircle(radius, radius, radius - mRippleStrokeWidth, mPaint);
        }
    }
}
