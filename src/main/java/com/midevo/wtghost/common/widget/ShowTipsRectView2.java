package com.midevo.wtghost.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ShowTipsView that leaves a rectangle (the target's bounds) visible. It can cover a given view
 * group instead of the activity, such as a dialog's list, and can appear after a delay.
 */
public class ShowTipsRectView2 extends ShowTipsView {
    private ViewGroup viewGroup;
    private int delay;

    public ShowTipsRectView2(Context context) {
        super(context);
    }

    public void setTarget(View target) {
        setTargets(target);
    }

    /**
     * The view group the overlay is added to; without one, it covers the activity's content.
     */
    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    /**
     * Milliseconds between show() and the overlay appearing.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public void show(final Activity activity) {
        // Posted on the view the overlay will join, so the delayed run happens on that view's UI
        // thread.
        final View host = viewGroup != null ? viewGroup : activity.findViewById(android.R.id.content);
        host.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewGroup != null) {
                    // Covers the whole group, so a tap anywhere in it removes the overlay.
                    viewGroup.addView(ShowTipsRectView2.this,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    ShowTipsRectView2.super.show(activity);
                }
            }
        }, delay);
    }

    @Override
    protected void drawHole(Canvas canvas, int left, int top, int width, int height, int padding) {
        // The rectangle grows by padding on every side: a 100×40 target with padding 8 leaves
        // 116×56 clear.
        canvas.drawRect(left - padding, top - padding, left + width + padding, top + height + padding, holePaint);
        // The same rectangle stroked, so the ring sits on the edge of the hole.
        canvas.drawRect(left - padding, top - padding, left + width + padding, top + height + padding, ringPaint);
    }
}
