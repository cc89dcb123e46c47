// Stand-in for the FPSAnimator library's sprite-sheet drawable (obfuscated name): draws one
// frame of the sheet and moves to the next every "step" draws, looping when asked to.
package com.daasuu.library.i;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class c_2 {
    private final Bitmap sheet;
    private final int frameWidth;
    private final int frameHeight;
    private final int columns;
    private final int frameCount;
    private boolean loop;
    private int step = 1;
    private int ticks;
    private int frame;

    public c_2(Bitmap sheet, int frameWidth, int frameHeight, int columns, int rows) {
        this.sheet = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Only the frames that lie inside the bitmap are drawn.
        this.columns = Math.min(columns, sheet.getWidth() / frameWidth);
        this.frameCount = this.columns * Math.min(rows, sheet.getHeight() / frameHeight);
    }

    public void a(boolean loop) {
        this.loop = loop;
    }

    public void a(int step) {
        this.step = step;
    }

    public void a(Canvas canvas, float x, float y) {
        int left = (frame % columns) * frameWidth;
        int top = (frame / columns) * frameHeight;
        canvas.drawBitmap(sheet, new Rect(left, top, left + frameWidth, top + frameHeight),
                new RectF(x, y, x + frameWidth, y + frameHeight), null);
        if (++ticks % step == 0 && (loop || frame < frameCount - 1)) {
            frame = (frame + 1) % frameCount;
        }
    }
}
