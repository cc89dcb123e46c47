// Stand-in for a SpinKit spinner drawable (obfuscated name): one square in its colour.
package com.github.ybq.android.spinkit.h;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.g.g;

public class m extends g {

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int side = Math.min(b.width(), b.height());
        canvas.drawRect(b.centerX() - side / 2, b.centerY() - side / 2, b.centerX() + side / 2, b.centerY() + side / 2, paint);
    }
}
