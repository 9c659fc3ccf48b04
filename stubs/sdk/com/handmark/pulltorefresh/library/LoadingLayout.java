// Stand-in for Android-PullToRefresh's loading header (internal.LoadingLayout): the loading drawable,
// turned as the list is pulled and spinning while it refreshes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private final ImageView mImage;
    private final Animation mSpin;

    /**
     * Only the image is built; the library's header also holds text labels for pulling, releasing
     * and refreshing.
     */
    LoadingLayout(Context context) {
        super(context);
        mImage = new ImageView(context);
        addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mSpin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mSpin.setInterpolator(new LinearInterpolator());
        mSpin.setDuration(1200);
        mSpin.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    void onPull(float scale) {
        mImage.setRotation(scale * 180f);
    }

    void refreshing() {
        mImage.startAnimation(mSpin);
    }

    void reset() {
        mImage.clearAnimation();
        mImage.setRotation(0);
    }
}
