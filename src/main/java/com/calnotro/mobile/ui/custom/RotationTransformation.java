/*
 * Rotates Glide-loaded bitmaps by a fixed angle about their centre, drawing the result onto a
 * bitmap of the same size, taken from Glide's pool when one is free. An angle of 0 passes the
 * resource through unchanged. getId folds the angle into the key, so each angle is cached
 * separately.
 */
package com.calnotro.mobile.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class RotationTransformation implements Transformation<Bitmap> {
    private BitmapPool mBitmapPool;
    private int mDegree;

    public RotationTransformation(Context context, int degree) {
        mBitmapPool = Glide.get(context).getBitmapPool();
        mDegree = degree;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        if (mDegree != 0) {
            Bitmap source = resource.get();

            int width = source.getWidth();
            int height = source.getHeight();

            // The output keeps the source size whatever outWidth and outHeight are, so turning a
            // 200x100 image by 90 degrees cuts off the parts that turn outside the canvas.
            Bitmap bitmap = mBitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);

            Paint p = new Paint();

            Matrix m = new Matrix();
            // The pivot uses integer halves: a 101-pixel width pivots at x = 50.
            m.setRotate(mDegree, width / 2, height / 2);
            RectF rect = new RectF(0, 0, width, height);
            m.mapRect(rect);

            canvas.drawBitmap(source, m, p);

            resource = BitmapResource.obtain(bitmap, mBitmapPool);
        }

        return resource;
    }

    @Override
    public String getId() {
        return "RotationTransformation(degree=" + mDegree + ")";
    }
}
