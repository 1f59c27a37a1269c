// Part of the stand-in for EasyAndroidAnimations' slide animations: the directions the app passes
// (1 left, 2 right, 3 up, 4 down; the edge a view leaves by and comes back from) and how far a
// view has to move to be past that edge of its parent.
package com.easyandroidanimations.library;

import android.view.View;

class SlideEdge {
    static final int LEFT = 1;
    static final int RIGHT = 2;
    static final int UP = 3;
    static final int DOWN = 4;

    static String property(int direction) {
        return direction == LEFT || direction == RIGHT ? "translationX" : "translationY";
    }

    static float offset(View view, int direction) {
        View parent = (View) view.getParent();
        switch (direction) {
            case LEFT:
                return -view.getRight();
            case RIGHT:
                return parent.getWidth() - view.getLeft();
            case UP:
                return -view.getBottom();
            default:
                return parent.getHeight() - view.getTop();
        }
    }
}
