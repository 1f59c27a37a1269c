/*
 * Contract for a vertical scroll view: read or set its y offset, register scroll callbacks, set a
 * touch-interception parent.
 */
package com.midevo.wtghost.common.observablescrollview;

import android.view.ViewGroup;

public interface Scrollable {

    int getCurrentScrollY();

    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void scrollVerticallyTo(int y);

    void setTouchInterceptionViewGroup(ViewGroup viewGroup);

}
