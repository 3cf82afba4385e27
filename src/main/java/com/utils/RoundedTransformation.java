/*
 * Makes a new bitmap drawn through a shader over the Picasso-loaded source. The no-argument
 * constructor gives a centred circle cut from the largest square, and the two-radius constructor
 * rounds the corners of the whole image. The source is recycled once drawn, and key() gives each
 * setting its own cache key.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: without radii it crops the picture to a centred circle, with radii it
 * rounds the corners.
 */
public class RoundedTransformation implements Transformation {
    private final boolean circle;
    private final float rx;
    private final float ry;

    public RoundedTransformation() {
        circle = true;
        rx = 0;
        ry = 0;
    }

    public RoundedTransformation(float rx, float ry) {
        circle = false;
        this.rx = rx;
        this.ry = ry;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int left = 0;
        int top = 0;
        if (circle) {
            // Circle mode keeps the largest centred square: a 300x200 source gives size 200, left
            // 50 and top 0.
            int size = Math.min(width, height);
            left = (width - size) / 2;
            top = (height - size) / 2;
            width = size;
            height = size;
        }
        // A source without a config is drawn into an ARGB_8888 output.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap output = Bitmap.createBitmap(width, height, config);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (left != 0 || top != 0) {
            Matrix matrix = new Matrix();
            // Shifting the shader by the crop offset puts the centred square at the output's
            // origin.
            matrix.setTranslate(-left, -top);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);

        Canvas canvas = new Canvas(output);
        RectF rect = new RectF(0, 0, width, height);
        if (circle) {
            canvas.drawOval(rect, paint);
        } else {
            canvas.drawRoundRect(rect, rx, ry, paint);
        }
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Each setting gets a distinct key, so Picasso never reuses a circle result for rounded
        // corners or for other radii.
        return circle ? "rounded(circle)" : "rounded(" + rx + "," + ry + ")";
    }
}
