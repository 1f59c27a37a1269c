package com.midevo.wtghost.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;

import java.io.IOException;

/**
 * Small helpers for sizes and bitmaps.
 */
public class Utils {

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // The added 0.5 makes the truncation round: 3dp at density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A zero w or h keeps the aspect ratio; see BitmapUtils.zoomBitmap.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        return BitmapUtils.zoomBitmap(bitmap, w, h);
    }

    /**
     * Saves the bitmap as a JPEG in the app's gallery folder and returns "file://" plus its
     * absolute path.
     */
    public static String saveImageToGallery(Context context, Bitmap bmp) throws IOException {
        return BitmapUtils.saveImageToGallery(context, bmp);
    }

    /**
     * Registers an image file that already exists on the device with the gallery and returns its
     * "file://" URI.
     */
    public static String saveImageToGallery(Context context, String absolutePath) throws IOException {
        // Scanning runs in the background, so the URI is returned before the gallery has indexed
        // the file.
        MediaScannerConnection.scanFile(context, new String[]{absolutePath}, null, null);
        return "file://" + absolutePath;
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy; recycling it affects the drawable
            // too.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // The drawable needs an intrinsic size. Drawables without one report -1, which
        // createBitmap rejects.
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a mirrored copy: flag 0 flips left to right, any other value top to bottom.
     */
    public static Bitmap reverseBitmap(Bitmap bmp, int flag) {
        Matrix matrix = new Matrix();
        if (flag == 0) {
            // Scale -1 mirrors around the origin, and createBitmap shifts the result back into the
            // frame, so no translate is needed.
            matrix.postScale(-1, 1);
        } else {
            matrix.postScale(1, -1);
        }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
}
