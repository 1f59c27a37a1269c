// Stand-in for EasyAndroidAnimations' SlideOutAnimation: slides the view beyond one edge of its
// parent, then leaves it INVISIBLE (back at its place, so showing it again shows it there).
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class SlideOutAnimation {
    private final View view;
    private int direction = SlideEdge.LEFT;
    private long duration = 500;

    public SlideOutAnimation(View view) {
        this.view = view;
    }

    public SlideOutAnimation setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public SlideOutAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void animate() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, SlideEdge.property(direction),
                SlideEdge.offset(view, direction));
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                view.setTranslationX(0f);
                view.setTranslationY(0f);
            }
        });
        animator.start();
    }
}
