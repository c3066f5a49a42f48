/*
 * Stand-in for RichPath (com.richpath), not served by any registry: one named path of a vector
 * drawable, in the vector's viewport coordinates, with its fill and stroke (colour, alpha, width)
 * and a transform (rotation, scale, translation about a pivot) that RichPathAnimator animates.
 * Each change redraws the RichPathView showing it. Written from the callers: name, fillColor,
 * strokeColor, strokeWidth, fillAlpha, strokeAlpha, setPivotToCenter, rotation and scale.
 */
package com.richpath;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.core.graphics.PathParser;

/**
 * No trim-path or path-data morphing here, unlike the RichPath library's class, whose animator can
 * also animate trimPathEnd and pathData.
 */
public class RichPath extends Path {

    /** Told of every change that needs a redraw. */
    interface OnRichPathUpdatedListener {
        void onPathUpdated();
    }

    private String name;
    private int fillColor = Color.TRANSPARENT;
    private int strokeColor = Color.TRANSPARENT;
    private float fillAlpha = 1f;
    private float strokeAlpha = 1f;
    private float strokeWidth;
    private float strokeMiterLimit = 4f;
    private Paint.Cap strokeLineCap = Paint.Cap.BUTT;
    private Paint.Join strokeLineJoin = Paint.Join.MITER;

    private float rotation;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float translationX;
    private float translationY;
    private float pivotX;
    private float pivotY;
    private boolean pivotToCenter;

    private OnRichPathUpdatedListener onRichPathUpdatedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path transformed = new Path();

    public RichPath(String pathData) {
        this(PathParser.createPathFromPathData(pathData));
    }

    public RichPath(Path src) {
        super(src);
    }

    void setOnRichPathUpdatedListener(OnRichPathUpdatedListener listener) {
        onRichPathUpdatedListener = listener;
    }

    private void onPathUpdated() {
        if (onRichPathUpdatedListener != null) {
            onRichPathUpdatedListener.onPathUpdated();
        }
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public int getFillColor() { return fillColor; }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        onPathUpdated();
    }

    public int getStrokeColor() { return strokeColor; }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        onPathUpdated();
    }

    public float getFillAlpha() { return fillAlpha; }

    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
        onPathUpdated();
    }

    public float getStrokeAlpha() { return strokeAlpha; }

    public void setStrokeAlpha(float strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
        onPathUpdated();
    }

    /** In viewport units, like the vector's android:strokeWidth. */
    public float getStrokeWidth() { return strokeWidth; }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        onPathUpdated();
    }

    void setStrokeStyle(Paint.Cap cap, Paint.Join join, float miterLimit) {
        strokeLineCap = cap;
        strokeLineJoin = join;
        strokeMiterLimit = miterLimit;
    }

    public float getRotation() { return rotation; }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        onPathUpdated();
    }

    public float getScaleX() { return scaleX; }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        onPathUpdated();
    }

    public float getScaleY() { return scaleY; }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        onPathUpdated();
    }

    public float getTranslationX() { return translationX; }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
        onPathUpdated();
    }

    public float getTranslationY() { return translationY; }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
        onPathUpdated();
    }

    public float getPivotX() { return pivotX; }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
        onPathUpdated();
    }

    public float getPivotY() { return pivotY; }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
        onPathUpdated();
    }

    public boolean isPivotToCenter() { return pivotToCenter; }

    /** Rotate and scale about the middle of the path's bounds instead of (pivotX, pivotY). */
    public void setPivotToCenter(boolean pivotToCenter) {
        this.pivotToCenter = pivotToCenter;
        onPathUpdated();
    }

    /** Draws the path in viewport coordinates (the canvas maps the viewport onto the view). */
    void draw(Canvas canvas, ColorFilter colorFilter, int alpha) {
        Path path = this;
        if (rotation != 0f || scaleX != 1f || scaleY != 1f || translationX != 0f || translationY != 0f) {
            float px = pivotX;
            float py = pivotY;
            if (pivotToCenter) {
                RectF bounds = new RectF();
                computeBounds(bounds, true);
                px = bounds.centerX();
                py = bounds.centerY();
            }
            matrix.reset();
            matrix.postScale(scaleX, scaleY, px, py);
            matrix.postRotate(rotation, px, py);
            matrix.postTranslate(translationX, translationY);
            transform(matrix, transformed);
            path = transformed;
        }
        paint.setColorFilter(colorFilter);
        if (Color.alpha(fillColor) != 0 && fillAlpha > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAlpha(scaled(Color.alpha(fillColor), fillAlpha, alpha));
            canvas.drawPath(path, paint);
        }
        if (strokeWidth > 0f && Color.alpha(strokeColor) != 0 && strokeAlpha > 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setAlpha(scaled(Color.alpha(strokeColor), strokeAlpha, alpha));
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(strokeLineCap);
            paint.setStrokeJoin(strokeLineJoin);
            paint.setStrokeMiter(strokeMiterLimit);
            canvas.drawPath(path, paint);
        }
    }

    private static int scaled(int colorAlpha, float pathAlpha, int drawableAlpha) {
        float a = colorAlpha * Math.max(0f, Math.min(1f, pathAlpha)) * drawableAlpha / 255f;
        return Math.round(Math.max(0f, Math.min(255f, a)));
    }
}
