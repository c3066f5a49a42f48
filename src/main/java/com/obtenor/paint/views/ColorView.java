/*
 * ImageView that tints its image with a chosen colour. setColor stores the colour, marks the view
 * as coloured and applies an SRC_ATOP filter, which paints the colour over the image's opaque
 * pixels while keeping its transparent areas. onMeasure records the centre of the measured size in
 * x and y, and drawing is left to ImageView.
 */
package com.obtenor.paint.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorView extends ImageView {
    private int color = Color.WHITE;
    private float x;
    private float y;

    private boolean mLastEnabledState = isEnabled();
    private boolean mLastActivatedState = isActivated();

    private boolean colorful = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The integer division happens before widening to float, so an odd width of 101 gives a
        // centre of 50, not 50.5.
        x = getMeasuredWidth() / 2;
        y = getMeasuredHeight() / 2;
    }

    public void setColor(int color) {
        this.color = color;
        colorful = true;
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public ColorView(Context context) {
        super(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
