package com.midevo.wtghost.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred copy of another view (the part of it lying under this view), then an overlay
 * colour. The other view is drawn at 1/8 size, box-blurred with the blur radius in those small
 * pixels, and scaled back up.
 */
public class BlurringView extends View {
    private static final int DOWNSAMPLE = 8;

    private View blurredView;
    private int blurRadius = 1;
    private int overlayColor;

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private int[] pixels;
    private int[] buffer;
    private final int[] location = new int[2];

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        invalidate();
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A blurred view that is missing or not yet laid out gets only the overlay colour.
        if (blurredView != null && blurredView.getWidth() > 0 && blurredView.getHeight() > 0) {
            // Example: a 1080x600 view gives a 135x75 bitmap. Math.max keeps views narrower than 8
            // pixels at 1 pixel.
            int w = Math.max(1, blurredView.getWidth() / DOWNSAMPLE);
            int h = Math.max(1, blurredView.getHeight() / DOWNSAMPLE);
            // The bitmap and both arrays are reused across frames and are reallocated only when
            // the small size changes.
            if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);
                pixels = new int[w * h];
                buffer = new int[w * h];
            }
            // Cleared first, so transparent parts of the blurred view do not keep the previous
            // frame's pixels.
            bitmap.eraseColor(0);
            bitmapCanvas.save();
            bitmapCanvas.scale((float) w / blurredView.getWidth(), (float) h / blurredView.getHeight());
            // Offsets the blurred view's scroll so that its visible part, not its content origin,
            // lands at 0,0.
            bitmapCanvas.translate(-blurredView.getScrollX(), -blurredView.getScrollY());
            blurredView.draw(bitmapCanvas);
            bitmapCanvas.restore();

            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            // Horizontal pass into buffer, then vertical pass back into pixels, so the finished
            // blur is in pixels.
            blurPass(pixels, buffer, w, h, blurRadius, true);
            blurPass(buffer, pixels, w, h, blurRadius, false);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

            // Both views may sit anywhere in the window, so the copy is placed by the offset
            // between them.
            blurredView.getLocationInWindow(location);
            int dx = location[0];
            int dy = location[1];
            getLocationInWindow(location);
            canvas.save();
            // Example: the blurred view at window x 0 and this view at x 200 draw the copy at
            // -200.
            canvas.translate(dx - location[0], dy - location[1]);
            // The inverse of the downscale, stretching the small bitmap back over the blurred
            // view's full area.
            canvas.scale((float) blurredView.getWidth() / w, (float) blurredView.getHeight() / h);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
        }
        // Drawn on every frame, even when nothing was blurred.
        canvas.drawColor(overlayColor);
    }

    /**
     * One direction of a box blur: each pixel becomes the mean of the pixels within radius along
     * a row (horizontal) or a column, counting only those inside the image.
     */
    private static void blurPass(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -radius; k <= radius; k++) {
                    int xx = horizontal ? x + k : x;
                    int yy = horizontal ? y : y + k;
                    if (xx < 0 || xx >= w || yy < 0 || yy >= h) {
                        continue;
                    }
                    int c = in[yy * w + xx];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                // With radius 0 or more, the centre pixel always counts, so n is at least 1.
                // Example: radius 1 at x 0 averages only x 0 and x 1, so n is 2.
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
