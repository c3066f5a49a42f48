/*
 * Previews a pen as a single dot of the pen color drawn at the view's center. A round stroke cap
 * turns the one point into a filled circle.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MeetPenWidth extends View {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.BLACK;
    private float mPenWidth;

    public MeetPenWidth(Context context) {
        super(context);
    }

    public MeetPenWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetPenWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeetPenWidth(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke width, and so the dot's diameter, is taken from the view's width on every
        // draw, replacing what setPenWidth stored; a 40 px wide view draws a 40 px dot.
        mPenWidth = getWidth();
        mPaint.setColor(mColor);
        int xPos = getWidth();
        int yPos = getHeight();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mPenWidth);
        canvas.drawPoint(xPos / 2, yPos / 2, mPaint);
    }

    public int getPenColor() {
        return mColor;
    }

    /**
     * Does not invalidate the view; the new color appears on the next redraw.
     */
    public void setPenColor(int penColor) {
        mColor = penColor;
    }

    public void setPenWidth(float penWidth) {
        mPenWidth = penWidth;
    }
}
