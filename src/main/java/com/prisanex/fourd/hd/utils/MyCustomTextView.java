/*
 * Applies the regular typeface that OpenActivity keeps in a static field when the view is built;
 * while that field is null, the XML or default typeface stays.
 */
package com.prisanex.fourd.hd.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prisanex.fourd.hd.OpenActivity;

/**
 * TextView in the app's regular font, loaded by OpenActivity.
 */
public class MyCustomTextView extends TextView {

    public MyCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (OpenActivity.robotoTypeface != null) {
            setTypeface(OpenActivity.robotoTypeface);
        }
    }
}
