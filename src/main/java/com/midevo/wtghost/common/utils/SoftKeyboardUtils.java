package com.midevo.wtghost.common.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtils {

    /**
     * Focuses the view and opens the soft keyboard for it. The view's window must already have
     * focus, so callers post this after showing a dialog.
     */
    public static void showSoftInput(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not asked for by the user, so the input method may
        // decline to open.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
