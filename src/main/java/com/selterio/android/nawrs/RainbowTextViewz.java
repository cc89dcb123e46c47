/*
 * A TextView whose three standard constructors pass straight through, so it can be created in code
 * or inflated from layout XML, with or without a style.
 */
package com.selterio.android.nawrs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RainbowTextViewz extends TextView {
    public RainbowTextViewz(Context context) {
        super(context);
    }

    public RainbowTextViewz(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RainbowTextViewz(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
