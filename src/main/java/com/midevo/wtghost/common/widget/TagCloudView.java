package com.midevo.wtghost.common.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A fixed-size cloud of tags: each tag is a text sized by its weight, placed on one of three
 * ellipses around the centre; startAnimation() turns the tags slowly around the centre.
 */
public class TagCloudView extends FrameLayout {
    private final int width;
    private final int height;
    private final TextView[] tagViews;
    private ValueAnimator animator;

    public TagCloudView(Context context, int width, int height, List<Tag> tags) {
        super(context);
        this.width = width;
        this.height = height;
        // The size is fixed here and used for the ellipse radii, not the measured size.
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        tagViews = new TextView[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            TextView tv = new TextView(context);
            tv.setText(tag.text);
            // Weight 0 gives 12sp, weight 9 gives 30sp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + tag.popularity * 2);
            addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            tagViews[i] = tv;
        }
        placeTags(0);
    }

    /**
     * Moves each tag, centred by the layout, to its point on its ellipse, turned by angle radians.
     */
    private void placeTags(double angle) {
        int count = tagViews.length;
        for (int i = 0; i < count; i++) {
            // Tags are spread evenly: with 6 tags, each sits 60 degrees after the previous. With
            // no tags the loop does not run.
            double a = angle + 2 * Math.PI * i / count;
            // Tags alternate between three ellipses, so neighbours do not sit on one ring.
            float ring = (i % 3 + 1) / 3f;
            // ring is 1/3, 2/3 or 1, so the outer ellipse reaches 35% of the width and height from
            // the centre, 70% across.
            tagViews[i].setTranslationX((float) (Math.cos(a) * width * 0.35 * ring));
            tagViews[i].setTranslationY((float) (Math.sin(a) * height * 0.35 * ring));
        }
    }

    /**
     * Turns the cloud one full circle every 30 seconds, until the view leaves the window.
     */
    public void startAnimation() {
        // Cancels a running animator first, so two never move the tags at once.
        if (animator != null) {
            animator.cancel();
        }
        // One cycle is a full turn, so each repeat joins the last without a jump.
        animator = ValueAnimator.ofFloat(0, (float) (2 * Math.PI));
        animator.setDuration(30000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                placeTags((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animator once detached. startAnimation must be called again after
        // reattaching.
        if (animator != null) {
            animator.cancel();
        }
    }
}
