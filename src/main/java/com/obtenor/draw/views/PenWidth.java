/*
 * View that previews a pen as one round dot of the pen's width and colour at its centre, a 2-pixel
 * red dot by default; the setters only store values for the next draw.
 */
package com.obtenor.draw.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PenWidth extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.RED;
    private float mPenWidth = 2;

    public PenWidth(Context context) {
        super(context);
    }

    public PenWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PenWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public PenWidth(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mColor);
        int width = getWidth();
        int height = getHeight();
        // A point drawn with stroke style and a round cap becomes a filled circle whose diameter
        // is the stroke width, e.g. pen width 12 in a 41 by 41 view gives a 12-pixel dot at (20,
        // 20), since the centre uses integer division.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mPenWidth);
        canvas.drawPoint(width/2, height/2, mPaint);
    }

    public void setPenColor(int color) {
        mColor = color;
    }

    public void setPenWidth(float width) {
        mPenWidth = width;
    }
}
