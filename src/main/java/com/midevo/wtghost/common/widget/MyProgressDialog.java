/*
 * Builds a loading dialog entirely in code: show() picks a title bar or none, stacks a spinner
 * over optional message text in a centred vertical layout, clears the window background, applies
 * cancelability and shows it at once, returning the dialog so the caller can dismiss it later.
 */
package com.midevo.wtghost.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with an optional message on a transparent window, shown like ProgressDialog.show.
 */
public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context);
    }

    /**
     * Builds, shows and returns the dialog. An empty title shows no title bar and an empty message
     * no text.
     */
    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
                                        boolean indeterminate, boolean cancelable) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        if (TextUtils.isEmpty(title)) {
            // This must happen before setContentView below, because Android rejects window
            // features requested after the content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(title);
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        content.addView(progressBar);
        if (!TextUtils.isEmpty(message)) {
            TextView tvMessage = new TextView(context);
            tvMessage.setText(message);
            // The text is white because the window background is made transparent below, so no
            // dialog panel sits behind it.
            tvMessage.setTextColor(Color.WHITE);
            content.addView(tvMessage);
        }
        dialog.setContentView(content);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With false, the back key does not close the dialog; only dismiss() does.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
