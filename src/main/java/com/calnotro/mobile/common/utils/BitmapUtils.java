package com.calnotro.mobile.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding, rotating and saving of picture files and bitmaps.
 */
public class BitmapUtils {

    /**
     * Width and height of a picture in pixels.
     */
    public static class SampleSize {
        public int width;
        public int height;

        public SampleSize() {
        }

        public SampleSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The rotation in degrees (0, 90, 180 or 270) that the file's EXIF orientation asks for. 0
     * when the file has none or cannot be read.
     */
    public static int getExifOrientation(String path) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * The size decodeImageFile(path, reqWidth) gives once rotated by degree. A reqWidth of 0 keeps
     * the full size. 0x0 when the file cannot be decoded.
     */
    public static SampleSize getSampleSize(String path, int reqWidth, int degree) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, reqWidth);
        BitmapFactory.decodeFile(path, options);

        int width = Math.max(options.outWidth, 0);
        int height = Math.max(options.outHeight, 0);
        if (degree == 90 || degree == 270) {
            return new SampleSize(height, width);
        }
        return new SampleSize(width, height);
    }

    /**
     * Decodes the file, halving it while it stays at least reqWidth wide. A reqWidth of 0 keeps
     * the full size. Null when the file cannot be decoded.
     */
    public static Bitmap decodeImageFile(String path, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, reqWidth);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(int width, int reqWidth) {
        int inSampleSize = 1;
        if (reqWidth > 0) {
            while (width / (inSampleSize * 2) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A copy turned by degree clockwise; the original is recycled. A null bitmap or a degree of 0
     * comes back as it is.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /**
     * Writes the bitmap as PNG named after key into the external cache directory (the internal
     * one when there is none) and returns its path, or null when writing fails.
     */
    public static String saveBitmapToFileCache(Context context, Bitmap bitmap, String key) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }

        File file = new File(dir, key + ".png");
        if (!writeBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, file)) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes a copy of the picture turned upright by its EXIF orientation into dir as JPEG and
     * returns the new path. Null when the picture needs no turn or the copy cannot be made.
     */
    public static String saveRotateImage(String path, File dir) {
        int degree = getExifOrientation(path);
        if (degree == 0) {
            return null;
        }

        Bitmap bitmap = getRotatedBitmap(decodeImageFile(path, 0), degree);
        if (bitmap == null) {
            return null;
        }

        File file = FileUtils.createTempFile("jpg", dir);
        boolean isSaved = writeBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, file);
        bitmap.recycle();

        return isSaved ? file.getAbsolutePath() : null;
    }

    private static boolean writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
