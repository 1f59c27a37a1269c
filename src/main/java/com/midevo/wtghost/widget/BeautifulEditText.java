package com.midevo.wtghost.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.midevo.wtghost.MyApplication;

/**
 * An EditText in the app's Source Han Sans typeface.
 */
public class BeautifulEditText extends EditText {

    public BeautifulEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires the application object to be MyApplication; otherwise it throws
        // ClassCastException.
        setTypeface(((MyApplication) context.getApplicationContext()).getTypeFaceSiYuan());
    }
}
