// Stand-in for the SpinKit library's sprite drawable (obfuscated name): an Animatable Drawable
// drawing one plain shape in its colour.
package com.github.ybq.android.spinkit.g;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public abstract class g extends Drawable implements Animatable {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;

    public g() {
        paint.setColor(0xFF9E9E9E);
    }

    public void b(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * Only sets a flag and redraws once, so nothing moves, unlike SpinKit's drawables, which
     * animate while started.
     */
    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
