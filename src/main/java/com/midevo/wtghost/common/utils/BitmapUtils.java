/*
 * Loads, scales, composes and saves Android bitmaps. The decoders read from the app assets, from a
 * path under App.SDCARD_PATH or from a raw stream. The asset and SD-card decoders return null on
 * failure, and the stream decoder throws. The share-image builders load slices through
 * createBitmapFromAsset, scale with zoomBitmap, measure text with StaticLayout and stack slices
 * and text top to bottom on a new Canvas. They then recycle slices (the marshal builder all four,
 * the divination builder only the bottom). Other helpers save a JPEG and have the media scanner
 * index it, encode PNG bytes, or stack bitmaps.
 */
package com.midevo.wtghost.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.midevo.wtghost.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    public static String saveImageToGallery(Context context, Bitmap bmp) throws IOException {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory() + "/midevo/pics/");
        // If the directory is still missing after mkdirs, the FileOutputStream below throws
        // FileNotFoundException to the caller.
        if (!appDir.exists()) {
            Log.d("","目录不存在  创建");
            appDir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        String path = file.getAbsolutePath();
        FileOutputStream fos = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
        fos.close();
        // 通知图库更新
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return "file://"+path;
    }

    /**
     * Returns null when the asset cannot be opened or decoded; the finally block closes the stream
     * on both the success and the failure path.
     */
    public static Bitmap createBitmapFromAsset(Context context, String assetPath) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        AssetManager assetManager = context.getAssets();
        try {
            inputStream = assetManager.open(assetPath);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Reads App.SDCARD_PATH + path, so path must be relative to that root; returns null
     * on failure.
     */
    public static Bitmap createBitmapFromSDCard(Context context, String path) {
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        try {
            // FileNotFoundException is an IOException, so a missing file is caught here and null
            // is returned.
            inputStream = new FileInputStream(App.SDCARD_PATH + path);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * The buffer is sized from available() and filled by a single read, so callers should pass
     * streams that report and deliver their whole remaining length at once; inSampleSize 2 turns a
     * 1000x800 image into 500x400.
     */
    public static Bitmap createBitmapFromInputStream(InputStream inputStream, int inSampleSize) throws IOException {
        byte[] srcByte = new byte[inputStream.available()];

        inputStream.read(srcByte);

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = false;
        newOpts.inSampleSize = inSampleSize;//设置缩放比例
        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        newOpts.inPurgeable = true;
        newOpts.inInputShareable = true;

        return BitmapFactory.decodeByteArray(srcByte, 0, srcByte.length,
                newOpts);
    }

    /**
     * A zero w or h keeps the aspect ratio by scaling both axes by the other side's factor:
     * 1280x960 with w=640, h=0 gives scale 0.5 and 640x480. Nonzero w and h stretch each axis on
     * its own.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        if (w==0) {
            float scale = (float) h / height;
            matrix.postScale(scale, scale);
        }else if(h==0) {
            float scale = (float)w/width;
            matrix.postScale(scale,scale);
        } else {
            float scaleWidth = ((float) w / width);
            float scaleHeight = ((float) h / height);
            matrix.postScale(scaleWidth, scaleHeight);
        }
        // The last argument, true, applies bilinear filtering while scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Builds an 840-wide image: top slice, text1, divider line, text2, then bottom slice, with
     * middle tiles as background under the text; the top slice's width minus 190 sets the wrap
     * width, and both texts start 100 px from the left.
     */
    public static Bitmap createMarshalShareBitmap(Context context, String text1, String text2) {
        Bitmap top = BitmapUtils.createBitmapFromAsset(context, "marshal/share/share_1_top.png");
        Bitmap middle = BitmapUtils.createBitmapFromAsset(context, "marshal/share/share_1_mid.png");
        Bitmap bottom = BitmapUtils.createBitmapFromAsset(context, "marshal/share/share_1_bottom.png");
        Bitmap line = BitmapUtils.createBitmapFromAsset(context, "marshal/share/share_1_line_new.png");

        int topH = top.getHeight();
        int width = 840;
        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/SourceHanSansCN-Normal.otf");
        TextPaint paint = new TextPaint();
        paint.setTypeface(customFont);
        paint.setAntiAlias(true);
        paint.setTextSize(28);
        paint.setColor(Color.rgb(50, 42, 34));
        // A spacing add of 28 puts 28 px of extra leading on every line, and getHeight includes
        // it, so h1 grows with the line count.
        StaticLayout mTextLayout = new StaticLayout(text1, paint, top.getWidth() - 190, Layout.Alignment.ALIGN_NORMAL, 1.0F, 28.0f, true);
        int h1 = mTextLayout.getHeight();

        TextPaint paint2 = new TextPaint();
        paint2.setTypeface(customFont);
        paint2.setAntiAlias(true);
        paint2.setTextSize(28);
        paint2.setColor(Color.rgb(107, 91, 81));
        StaticLayout mTextLayout2 = new StaticLayout(text2, paint2, top.getWidth() - 190, Layout.Alignment.ALIGN_NORMAL, 1.0F, 28.0f, true);
        int h2 = mTextLayout2.getHeight();

        // The canvas height counts the line image, and the drawing below puts text2 and the
        // bottom slice right under it.
        int height = topH
                + h1 + line.getHeight()
                + h2 + bottom.getHeight();

        Bitmap shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shareBitmap);
        canvas.save();
        canvas.drawBitmap(top, 0, 0, null);
        int mH = middle.getHeight();
        int bgHeight = h1 + mH + h2;
        // The loop runs count+1 times so tiles cover any remainder: bgHeight 250 and mH 100 give
        // count 2 and tiles at offsets 0, 100 and 200, which reach 300.
        int count = bgHeight / middle.getHeight();
        for (int i = 0; i <= count; i++) {
            canvas.drawBitmap(middle, 0, mH * i + top.getHeight(), null);
        }
        // The translate follows the tiles so only the text is shifted, and restore returns the
        // origin to (0,0) before the line is drawn.
        canvas.translate(100, topH);
        mTextLayout.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.drawBitmap(line, 0, topH + h1, null);
        canvas.translate(100, topH + h1 + line.getHeight());
        mTextLayout2.draw(canvas);
        canvas.restore();

        canvas.drawBitmap(bottom, 0, topH + h1 + line.getHeight() + h2, null);

        // The slices can be recycled here because drawBitmap has already copied their pixels into
        // shareBitmap.
        if (!(top.isRecycled())) {
            top.recycle();
        }

        if (!(middle.isRecycled())) {
            middle.recycle();
        }

        if (!(line.isRecycled())) {
            line.recycle();
        }

        if (!(bottom.isRecycled())) {
            bottom.recycle();
        }

        return shareBitmap;
    }

    /**
     * Scales the result to 640 wide and places the question, centred within 800 px at (20,60),
     * above it. The image sits at x=100, y=h+135, and the bottom slice follows at bgHeight. For
     * example, h=80 and imgH=480 put the image at 215 to 695 and the bottom at 775.
     */
    public static Bitmap createDivinationShareBitmap(Context context, Bitmap divinationResultImg, String question) {
        Bitmap img = BitmapUtils.zoomBitmap(divinationResultImg, 640, 0);

        Bitmap middle = BitmapUtils.createBitmapFromAsset(context, "divination/share/share_mid.png");
        Bitmap bottom = BitmapUtils.createBitmapFromAsset(context, "divination/share/share_bottom.png");
        int mH = middle.getHeight();
        int width = 838;
        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/SourceHanSansCN-Normal.otf");
        TextPaint paint = new TextPaint();
        paint.setTypeface(customFont);
        paint.setAntiAlias(true);
        paint.setTextSize(28);
        paint.setColor(Color.rgb(50, 42, 34));
        StaticLayout mTextLayout = new StaticLayout(question, paint, 800, Layout.Alignment.ALIGN_CENTER, 1.0F, 28.0f, true);
        int h = mTextLayout.getHeight();
        int imgH = img.getHeight();
        int bgHeight = h + 215 + imgH;
        int shareImgH = bgHeight + bottom.getHeight();

        // ARGB_4444 stores 2 bytes per pixel, half of ARGB_8888, at the cost of colour depth.
        Bitmap shareBitmap = Bitmap.createBitmap(width, shareImgH, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(shareBitmap);

        canvas.save();
        int count = bgHeight / middle.getHeight();
        for (int i = 0; i <= count; i++) {
            canvas.drawBitmap(middle, 0, mH * i, null);
        }
        canvas.translate(20, 60);
        mTextLayout.draw(canvas);
        canvas.restore();
        canvas.save();

        canvas.drawBitmap(img, 100, h + 65 + 70, null);
        canvas.restore();
        canvas.drawBitmap(bottom, 0, bgHeight, null);
        if (!(bottom.isRecycled())) {
            bottom.recycle();
        }

        return shareBitmap;
    }

    /**
     * Returns null unless both bitmaps are given. The result takes content's width, so a wider
     * shadow is cropped. content is recycled and must not be reused, while shadow stays with the
     * caller.
     */
    public static Bitmap createManuscriptBitmap(Bitmap shadow, Bitmap content) {
        Bitmap b = null;

        if (shadow != null && content != null) {
            int height = content.getHeight();
            int height2 = shadow.getHeight();

            b = Bitmap.createBitmap(content.getWidth(), height + height2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(content, 0, 0, null);
            canvas.drawBitmap(shadow, 0, height, null);

            content.recycle();
        }

        return b;
    }

    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Adds a 50 px strip above the drawable for the index label, which is drawn in red at size 20
     * with its baseline at (10,10).
     */
    public static Bitmap createMarkerBitmap(Context context, int drawableId, int index) {
        Bitmap ghost = BitmapFactory.decodeResource(context.getResources(), drawableId);

        int w = ghost.getWidth();
        int h = ghost.getHeight();
        h += 50;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        String text = index + "";
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(20);
        canvas.drawText(text, 10, 10, paint);
        canvas.drawBitmap(ghost, 0, 50, null);
        return bitmap;
    }
}
