// Stand-in for the FPSAnimator library's texture view: a View that, while started, draws its
// container's display objects every frame.
package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class FPSTextureView extends View {
    private c_2 container;
    private volatile boolean running;

    public FPSTextureView(Context context) {
        super(context);
    }

    public FPSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(c_2 container) {
        this.container = container;
    }

    public void b() {
        running = true;
        postInvalidateOnAnimation();
    }

    public void a() {
        running = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (running && container != null) {
            container.draw(canvas);
            postInvalidateOnAnimation();
        }
    }
}
