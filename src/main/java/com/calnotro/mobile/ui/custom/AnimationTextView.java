package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that runs the AnimationDrawables held by the ImageSpans of its text (for example the
 * "sending" dots of a system message). The frames are redrawn as the animation advances.
 */
public class AnimationTextView extends TextView {

    // setText runs from the TextView constructor before field initializers, so the list is
    // created on first use.
    private List<AnimationDrawable> mAnimations;

    public AnimationTextView(Context context) {
        super(context);
    }

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        stopAnimations();

        super.setText(text, type);

        CharSequence current = getText();
        if (current instanceof Spanned) {
            Spanned spanned = (Spanned) current;
            ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);

            for (ImageSpan span : spans) {
                Drawable drawable = span.getDrawable();

                if (drawable instanceof AnimationDrawable) {
                    if (mAnimations == null) {
                        mAnimations = new ArrayList<AnimationDrawable>();
                    }

                    AnimationDrawable animation = (AnimationDrawable) drawable;
                    animation.setCallback(this);
                    mAnimations.add(animation);
                    animation.start();
                }
            }
        }
    }

    private void stopAnimations() {
        if (mAnimations != null) {
            for (AnimationDrawable animation : mAnimations) {
                animation.stop();
                animation.setCallback(null);
            }
            mAnimations.clear();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets View schedule the animation frames of the span drawables.
        if (mAnimations != null && mAnimations.contains(who)) {
            return true;
        }

        return super.verifyDrawable(who);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (mAnimations != null && mAnimations.contains(drawable)) {
            // The span is drawn as part of the text, so the whole view is redrawn.
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAnimations != null) {
            for (AnimationDrawable animation : mAnimations) {
                animation.setCallback(this);
                animation.start();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimations != null) {
            for (AnimationDrawable animation : mAnimations) {
                animation.stop();
                animation.setCallback(null);
            }
        }
        super.onDetachedFromWindow();
    }
}
