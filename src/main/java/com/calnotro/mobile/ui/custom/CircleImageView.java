/*
 * Draws the view's image as a circle. Every image change turns the current drawable into a bitmap.
 * setup then builds a clamped BitmapShader whose matrix scales and centres that bitmap over a
 * square centred in the padded area. setup reruns on size and border-width changes and returns
 * early until init has run and the view has a size. onDraw paints a filled circle with the shader
 * and, when the border width is positive, a stroked ring around it.
 */
package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image cropped to a circle, with an optional border ring. The border is
 * set from code only (setBorderColor, setBorderWidth); a color filter applies to the image.
 */
public class CircleImageView extends ImageView {

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Side of the bitmap a ColorDrawable is drawn into; the clamped, scaled shader spreads that
     * solid color over the whole circle.
     */
    private static final int COLORDRAWABLE_DIMENSION = 2;

    private final RectF mDrawableRect = new RectF();
    private final RectF mBorderRect = new RectF();

    private final Matrix mShaderMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint();
    private final Paint mBorderPaint = new Paint();

    private int mBorderColor = Color.BLACK;
    private int mBorderWidth = 0;

    // Set from the ImageView constructor (android:src) before the fields above exist, so these
    // two have no initializer.
    private Bitmap mBitmap;
    /**
     * Set by setup when it runs before init, so that init can replay the deferred setup.
     */
    private boolean mSetupPending;

    private BitmapShader mBitmapShader;
    private int mBitmapWidth;
    private int mBitmapHeight;

    private float mDrawableRadius;
    private float mBorderRadius;

    private ColorFilter mColorFilter;

    private boolean mReady;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Matches the centre-crop placement that updateShaderMatrix gives the shader.
        super.setScaleType(ScaleType.CENTER_CROP);
        mReady = true;

        // An image set during the ImageView constructor lands here, because its setup had to wait
        // for init.
        if (mSetupPending) {
            setup();
            mSetupPending = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so ImageView's own drawing is replaced entirely. With no
        // bitmap nothing is drawn, not even the border.
        if (mBitmap == null) {
            return;
        }

        canvas.drawCircle(mDrawableRect.centerX(), mDrawableRect.centerY(), mDrawableRadius, mBitmapPaint);
        if (mBorderWidth > 0) {
            // The ring's radius is that of the stroke's centre line, so the whole stroke stays
            // inside the square.
            canvas.drawCircle(mBorderRect.centerX(), mBorderRect.centerY(), mBorderRadius, mBorderPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setup();
    }

    public void setBorderColor(int borderColor) {
        // The paint color is also reapplied at every later setup.
        if (borderColor == mBorderColor) {
            return;
        }

        mBorderColor = borderColor;
        mBorderPaint.setColor(mBorderColor);
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == mBorderWidth) {
            return;
        }

        mBorderWidth = borderWidth;
        // Width changes both radii and the image inset, so a full setup runs rather than just a
        // repaint.
        setup();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initializeBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        initializeBitmap();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initializeBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        initializeBitmap();
    }

    /**
     * ImageView.setColorFilter(int) and clearColorFilter() also end here.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        // An identity test, so an equal but distinct filter object still causes a repaint.
        if (cf == mColorFilter) {
            return;
        }

        mColorFilter = cf;
        // Only the image is tinted; the border keeps its own color.
        if (mBitmapPaint != null) {
            mBitmapPaint.setColorFilter(mColorFilter);
        }
        invalidate();
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawables (colors, shapes, state lists) are rendered once into a bitmap. One with
        // no intrinsic size cannot be rendered and leaves the view empty.
        try {
            Bitmap bitmap;

            // A ColorDrawable has no intrinsic size, so it gets the small fixed bitmap instead.
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
            } else {
                // The bitmap is sized by the drawable, not by the view; updateShaderMatrix later
                // scales it to the circle.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initializeBitmap() {
        // Reads back whatever ImageView now holds, so every setImage path ends the same way.
        mBitmap = getBitmapFromDrawable(getDrawable());
        setup();
    }

    private void setup() {
        if (!mReady) {
            mSetupPending = true;
            return;
        }

        // Before the first layout both sizes are 0; onSizeChanged calls setup again once they are
        // known.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }

        if (mBitmap == null) {
            // Repaints so a removed image disappears; the old shader stays on the paint, but
            // onDraw returns before using it.
            invalidate();
            return;
        }

        mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setShader(mBitmapShader);
        mBitmapPaint.setColorFilter(mColorFilter);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);

        mBitmapHeight = mBitmap.getHeight();
        mBitmapWidth = mBitmap.getWidth();

        calculateBounds(mBorderRect);
        // Half the square minus half the stroke. Example: a 100 px square with a 4 px border gives
        // (100 - 4) / 2 = 48, so the ring spans 46 to 50 px from the centre.
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2.0f, (mBorderRect.width() - mBorderWidth) / 2.0f);

        // The image sits inside the border ring.
        mDrawableRect.set(mBorderRect);
        // Insets by the full border width on each side. Example: a 100 px square with a 4 px
        // border leaves a 92 px square of radius 46, which meets the ring's inner edge.
        mDrawableRect.inset(mBorderWidth, mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);

        updateShaderMatrix();
        invalidate();
    }

    /**
     * The largest square centred in the padded content area.
     */
    private void calculateBounds(RectF rect) {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // The shorter side decides. Example: a 120 x 80 content area gives an 80 px square placed
        // 20 px right of the left padding.
        int sideLength = Math.min(availableWidth, availableHeight);

        float left = getPaddingLeft() + (availableWidth - sideLength) / 2f;
        float top = getPaddingTop() + (availableHeight - sideLength) / 2f;

        rect.set(left, top, left + sideLength, top + sideLength);
    }

    /**
     * Scales the image to cover the circle and centres it (centre crop).
     */
    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        mShaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying, without dividing. The test is true when the
        // bitmap is relatively wider than the square; then height sets the scale and the overflow
        // is split on both sides. Example: a 200 x 100 bitmap in a 92 px square scales by 0.92 to
        // 184 wide, giving dx = (92 - 184) / 2 = -46.
        if (mBitmapWidth * mDrawableRect.height() > mDrawableRect.width() * mBitmapHeight) {
            scale = mDrawableRect.height() / (float) mBitmapHeight;
            dx = (mDrawableRect.width() - mBitmapWidth * scale) * 0.5f;
        } else {
            scale = mDrawableRect.width() / (float) mBitmapWidth;
            dy = (mDrawableRect.height() - mBitmapHeight * scale) * 0.5f;
        }

        mShaderMatrix.setScale(scale, scale);
        // Offsets are cast to whole pixels after adding 0.5 and then moved to the square's corner,
        // because the shader works in canvas coordinates.
        mShaderMatrix.postTranslate((int) (dx + 0.5f) + mDrawableRect.left, (int) (dy + 0.5f) + mDrawableRect.top);

        // The paint already holds this shader, so the new matrix takes effect at the next draw.
        mBitmapShader.setLocalMatrix(mShaderMatrix);
    }
}
