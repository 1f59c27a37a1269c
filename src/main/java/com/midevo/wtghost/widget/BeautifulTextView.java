package com.midevo.wtghost.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.midevo.wtghost.MyApplication;

/**
 * A TextView in the app's Source Han Sans typeface.
 */
public class BeautifulTextView extends TextView {

    public BeautifulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires the application object to be MyApplication; otherwise it throws
        // ClassCastException.
        setTypeface(((MyApplication) context.getApplicationContext()).getTypeFaceSiYuan());
    }
}
