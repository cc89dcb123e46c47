// Stand-in for a SpinKit spinner drawable (obfuscated name): one circle in its colour.
package com.github.ybq.android.spinkit.h;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.g.e_2;

public class k extends e_2 {

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
    }
}
