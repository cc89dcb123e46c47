// Stand-in for a SpinKit spinner drawable (obfuscated name): one bar filling its bounds in its colour.
package com.github.ybq.android.spinkit.h;

import android.graphics.Canvas;

import com.github.ybq.android.spinkit.g.g;

public class o extends g {

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }
}
