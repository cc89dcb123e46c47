// Stand-in for the FPSAnimator library's container of display objects (obfuscated name).
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2 {
    private final List<e_2> children = new CopyOnWriteArrayList<>();

    public void a(e_2 child) {
        children.add(child);
    }

    public void b() {
        children.clear();
    }

    void draw(Canvas canvas) {
        for (e_2 child : children) {
            child.draw(canvas);
        }
    }
}
