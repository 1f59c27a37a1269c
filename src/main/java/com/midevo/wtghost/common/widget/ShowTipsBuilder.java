package com.midevo.wtghost.common.widget;

import android.app.Activity;
import android.view.View;

/**
 * Configures a ShowTipsView; every setter returns the builder, and build() gives the view.
 */
public class ShowTipsBuilder {
    /**
     * Created with the builder. Setters change it at once, and build() returns this same instance,
     * so one builder yields one view.
     */
    private ShowTipsView showTipsView;

    public ShowTipsBuilder(Activity activity) {
        showTipsView = new ShowTipsView(activity);
    }

    public ShowTipsBuilder setTarget(View... targets) {
        showTipsView.setTargets(targets);
        return this;
    }

    /**
     * One extra radius per target, in the order given to setTarget.
     */
    public ShowTipsBuilder setPaddingRadius(int[] paddingRadius) {
        showTipsView.setPaddingRadius(paddingRadius);
        return this;
    }

    /**
     * The view shown over the dimming; RelativeLayout.LayoutParams rules place it.
     */
    public ShowTipsBuilder setCustomView(View customView) {
        // Added as a child immediately, so calling this twice adds both views.
        showTipsView.setCustomView(customView);
        return this;
    }

    /**
     * Colour of the ring around each target.
     */
    public ShowTipsBuilder setCircleColor(int color) {
        showTipsView.setCircleColor(color);
        return this;
    }

    /**
     * Colour of the dimming.
     */
    public ShowTipsBuilder setBackgroundColor(int color) {
        // Its alpha is cut to three quarters when drawn.
        showTipsView.setBackground_color(color);
        return this;
    }

    public ShowTipsBuilder setCallback(ShowTipsViewInterface callback) {
        showTipsView.setCallback(callback);
        return this;
    }

    public ShowTipsView build() {
        return showTipsView;
    }
}
