package com.midevo.wtghost.common.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that asks its listener, on each touch, whether to take the drag from its children.
 * Once it has taken it, it reports the down, each move with the distance moved since the last
 * event, and the up or cancel. Distances are in screen coordinates, so moving this layout during
 * the drag does not disturb them; diffY > 0 is a downward drag.
 */
public class TouchInterceptionFrameLayout extends FrameLayout {

    public interface TouchInterceptionListener {
        /**
         * diffX and diffY are measured from the down event; moving is false for the down itself.
         */
        boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY);

        void onDownMotionEvent(MotionEvent ev);

        void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY);

        void onUpOrCancelMotionEvent(MotionEvent ev);
    }

    private TouchInterceptionListener listener;
    private boolean intercepting;
    private float downX, downY;
    private float lastX, lastY;

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollInterceptionListener(TouchInterceptionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Both reference points start at the down: downX/downY feed the interception test,
                // lastX/lastY the per-move distances.
                downX = lastX = ev.getRawX();
                downY = lastY = ev.getRawY();
                // Asked afresh for each gesture. A refusal leaves the down with the children, and
                // every later move asks again.
                intercepting = listener.shouldInterceptTouchEvent(ev, false, 0, 0);
                if (intercepting) {
                    listener.onDownMotionEvent(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                intercepting = listener.shouldInterceptTouchEvent(ev, true, ev.getRawX() - downX, ev.getRawY() - downY);
                if (intercepting) {
                    // Taken over mid-gesture: start the drag here, with the move that decided it.
                    listener.onDownMotionEvent(ev);
                    reportMove(ev);
                } else {
                    // While the children keep the gesture, the last point still advances. The
                    // first move reported after taking over is then measured from the previous
                    // event, not from the down.
                    lastX = ev.getRawX();
                    lastY = ev.getRawY();
                }
                break;
        }
        // Returning true makes the framework cancel the children and send the rest of the gesture
        // to onTouchEvent.
        return intercepting;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down. Returning false here gives up the rest of
                // the gesture unless this layout intercepted it.
                return intercepting;
            case MotionEvent.ACTION_MOVE:
                reportMove(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                intercepting = false;
                listener.onUpOrCancelMotionEvent(ev);
                break;
        }
        return true;
    }

    /**
     * Reports the distance since the previous event, not since the down, then moves the reference
     * point.
     */
    private void reportMove(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        listener.onMoveMotionEvent(ev, x - lastX, y - lastY);
        lastX = x;
        lastY = y;
    }
}
