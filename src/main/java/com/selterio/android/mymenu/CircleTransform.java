/*
 * Picasso transformation that crops an image to the centred square of its shorter side and paints
 * it as an anti-aliased circle on a transparent bitmap.
 */
package com.selterio.android.mymenu;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Matrix matrix = new Matrix();
        // Shifts the source so its centre meets the square's centre. For a 200x100 image the size
        // is 100 and the image moves 50 left, which keeps columns 50 to 150.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        float r = size / 2f;
        new Canvas(result).drawCircle(r, r, r, paint);
        // Picasso expects the source to be recycled when a transformation returns a different
        // bitmap.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso folds this key into its cache key, so circled images are cached apart from plain
        // ones.
        return "circle";
    }
}
