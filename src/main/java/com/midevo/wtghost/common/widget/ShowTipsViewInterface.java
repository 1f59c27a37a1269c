package com.midevo.wtghost.common.widget;

/**
 * Callback for a tips view so its host can react when the user dismisses it.
 */
public interface ShowTipsViewInterface {

    /**
     * "Got it" button clicked.
     */
    void gotItClicked();
}
