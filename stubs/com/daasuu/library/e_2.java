// Stand-in for the FPSAnimator library's display object (obfuscated name): a sprite drawable
// drawn at a position.
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.g.b_2;
import com.daasuu.library.i.c_2;

public class e_2 {
    private c_2 drawable;
    private float x;
    private float y;

    public b_2 b(c_2 drawable) {
        this.drawable = drawable;
        return new b_2(this);
    }

    public void a(float x, float y) {
        this.x = x;
        this.y = y;
    }

    void draw(Canvas canvas) {
        drawable.a(canvas, x, y);
    }
}
