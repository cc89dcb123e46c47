// Stand-in for a SpinKit spinner drawable (obfuscated name): one circle in its colour.
package com.github.ybq.android.spinkit.h;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.g.g;

public class d_2 extends g {

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
    }
}
