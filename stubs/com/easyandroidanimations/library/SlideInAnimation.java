// Stand-in for EasyAndroidAnimations' SlideInAnimation: shows the view and slides it from beyond
// one edge of its parent back to its place.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class SlideInAnimation {
    private final View view;
    private int direction = SlideEdge.LEFT;
    private long duration = 500;

    public SlideInAnimation(View view) {
        this.view = view;
    }

    public SlideInAnimation setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public SlideInAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void animate() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, SlideEdge.property(direction),
                SlideEdge.offset(view, direction), 0f);
        animator.setDuration(duration);
        view.setVisibility(View.VISIBLE);
        animator.start();
    }
}
