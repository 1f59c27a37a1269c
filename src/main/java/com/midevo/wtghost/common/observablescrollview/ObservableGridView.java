package com.midevo.wtghost.common.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * A GridView that reports its vertical scroll offset, touch downs and the end of each drag to its
 * ObservableScrollViewCallbacks. An OnScrollListener set on it still gets every scroll event.
 */
public class ObservableGridView extends GridView implements Scrollable {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Holds the caller's listener. The one set on super in the constructor forwards every event to
     * it.
     */
    private OnScrollListener originalScrollListener;
    private ViewGroup touchInterceptionViewGroup;
    // Kept here because GridView.getVerticalSpacing() needs API 16.
    private int verticalSpacing;
    private int scrollY;
    private int prevScrollY;
    /**
     * True from a touch down until the first scroll report after it.
     */
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState = ScrollState.STOP;

    public ObservableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed once on super. The override below stores later listeners instead, so this one
        // is never replaced.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (originalScrollListener != null) {
                    originalScrollListener.onScrollStateChanged(view, state);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (originalScrollListener != null) {
                    originalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                reportScroll();
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        originalScrollListener = listener;
    }

    @Override
    public void setVerticalSpacing(int verticalSpacing) {
        super.setVerticalSpacing(verticalSpacing);
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public int getCurrentScrollY() {
        return scrollY;
    }

    /**
     * Jumps to the row at offset y, taking every row to be as tall as the first visible one.
     */
    @Override
    public void scrollVerticallyTo(int y) {
        View first = getChildAt(0);
        if (first != null) {
            // Does nothing before a row is laid out. For example, with rows of 200 plus 10
            // spacing, 3 columns and y 630: 630 / 210 = row 3, which is position 9.
            int rowHeight = first.getHeight() + verticalSpacing;
            setSelection(y / rowHeight * getNumColumns());
        }
    }

    /**
     * A parent that may take over a drag even after this grid has started scrolling.
     */
    @Override
    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        touchInterceptionViewGroup = viewGroup;
    }

    /**
     * The offset of the grid's top from the first row's top, taking every row above the first
     * visible one to be as tall as that one.
     */
    private void reportScroll() {
        View first = getChildAt(0);
        if (callbacks == null || first == null) {
            return;
        }
        // Math.max keeps the divisor at least 1. Example: position 7 in 3 columns is row 2. With
        // rows of 200 plus 10 spacing, no padding and the first child's top at -50, the result is
        // 2 × 210 + 0 + 50 = 470.
        int row = getFirstVisiblePosition() / Math.max(1, getNumColumns());
        scrollY = row * (first.getHeight() + verticalSpacing) + getPaddingTop() - first.getTop();
        // Equal offsets keep the last direction.
        if (scrollY > prevScrollY) {
            scrollState = ScrollState.UP;
        } else if (scrollY < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        firstScroll = false;
        prevScrollY = scrollY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Callbacks hear the touch before the grid handles it.
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    firstScroll = true;
                    dragging = true;
                    scrollState = ScrollState.STOP;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // The direction of the drag's last scroll, or STOP if nothing moved since the
                    // down.
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
            }
        }
        boolean handled = super.onTouchEvent(ev);
        // The grid forbids its parents to intercept once it scrolls; undo that for the given one.
        if (touchInterceptionViewGroup != null && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            touchInterceptionViewGroup.requestDisallowInterceptTouchEvent(false);
        }
        return handled;
    }
}
