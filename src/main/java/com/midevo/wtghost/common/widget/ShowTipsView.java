package com.midevo.wtghost.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A guide overlay: dims the whole screen except a circle around each target, shows a custom view
 * (laid out with RelativeLayout rules), and goes away on the first tap, telling the callback.
 * Made by ShowTipsBuilder.
 */
public class ShowTipsView extends RelativeLayout {
    /**
     * Empty until setTargets, so onDraw dims everything and leaves no hole.
     */
    private View[] targets = new View[0];
    private int[] paddingRadius;
    /**
     * Transparent by default, so no ring shows unless a colour is set.
     */
    private int circleColor = Color.TRANSPARENT;
    private int backgroundColor = Color.BLACK;
    private ShowTipsViewInterface callback;

    private final Paint backgroundPaint = new Paint();
    protected final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];

    public ShowTipsView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; this turns it on.
        setWillNotDraw(false);
        // CLEAR erases the pixels it covers, cutting the hole through the dimming.
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        ringPaint.setStyle(Paint.Style.STROKE);
        // Stroke width is in pixels, not dp.
        ringPaint.setStrokeWidth(4);
    }

    public void setTargets(View... targets) {
        this.targets = targets;
    }

    /**
     * Extra radius around each target, in the order of the targets.
     */
    public void setPaddingRadius(int[] paddingRadius) {
        this.paddingRadius = paddingRadius;
    }

    public void setCustomView(View customView) {
        addView(customView);
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setBackground_color(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCallback(ShowTipsViewInterface callback) {
        this.callback = callback;
    }

    /**
     * Covers the activity's content with this overlay.
     */
    public void show(Activity activity) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn on a layer so the holes clear only the dimming, not what lies beneath.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        backgroundPaint.setColor(backgroundColor);
        // The dimming is translucent so the screen stays readable under the guide.
        backgroundPaint.setAlpha(Color.alpha(backgroundColor) * 3 / 4);
        // Black at alpha 255 is drawn at alpha 191 (255 * 3 / 4, truncated).
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        // Target positions are taken relative to this overlay, so it need not start at the
        // window's corner.
        getLocationInWindow(location);
        int ownX = location[0];
        int ownY = location[1];
        ringPaint.setColor(circleColor);
        // Targets are measured here, at draw time, because they may be laid out after show().
        for (int i = 0; i < targets.length; i++) {
            View target = targets[i];
            target.getLocationInWindow(location);
            // A missing or short padding array gives 0 for the remaining targets.
            int padding = paddingRadius != null && i < paddingRadius.length ? paddingRadius[i] : 0;
            drawHole(canvas, location[0] - ownX, location[1] - ownY, target.getWidth(), target.getHeight(), padding);
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Clears a circle around the target's bounds and rings it in the circle colour.
     */
    protected void drawHole(Canvas canvas, int left, int top, int width, int height, int padding) {
        // The circle encloses the longer side: a 60×40 target with padding 10 gets radius 40.
        float radius = Math.max(width, height) / 2f + padding;
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        canvas.drawCircle(cx, cy, radius, holePaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }

    /**
     * Takes every touch, so the screen below is not used while the guide shows; a tap ends it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ViewGroup) getParent()).removeView(this);
            // Only the lift ends the guide. The overlay is already removed when the callback runs.
            if (callback != null) {
                callback.gotItClicked();
            }
        }
        // True keeps the whole gesture here, so the views below receive none of it.
        return true;
    }
}
