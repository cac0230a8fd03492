/*
 * Stand-in for the outside bitmap-scaling helper com.bitmaps.scaling.BitmapScaler (not obtainable here).
 * Only the members BaseBoardView calls: decodeResource decodes a drawable with BitmapFactory
 * sampling, createScaledBitmap scales a bitmap to fit the given size keeping its aspect ratio.
 */
package com.bitmaps.scaling;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapScaler {

    public enum ScaleMode {
        FIT
    }

    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;
        // largest power of two that still leaves the fitted size at full resolution
        float ratio = Math.max((float) options.outWidth / dstWidth, (float) options.outHeight / dstHeight);
        int sampleSize = 1;
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScaleMode scaleMode, boolean filter) {
        float scale = Math.min((float) dstWidth / src.getWidth(), (float) dstHeight / src.getHeight());
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        if (width == src.getWidth() && height == src.getHeight()) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, width, height, filter);
    }
}
