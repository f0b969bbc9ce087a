/*
 * Applies the bold typeface that OpenActivity keeps in a static field when the view is built;
 * while that field is null, the XML or default typeface stays.
 */
package com.prisanex.fourd.hd.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prisanex.fourd.hd.OpenActivity;

/**
 * TextView in the app's bold font, loaded by OpenActivity.
 */
public class MyCustomBoldTextView extends TextView {

    public MyCustomBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (OpenActivity.robotoBoldTypeface != null) {
            setTypeface(OpenActivity.robotoBoldTypeface);
        }
    }
}
