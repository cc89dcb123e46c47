package com.selterio.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class img extends ImageView {
    public img(Context context) {
        super(context);
    }

    public img(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public img(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
