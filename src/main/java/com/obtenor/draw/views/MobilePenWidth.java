/*
 * View that previews a pen stroke as a horizontal bar of the pen's thickness and colour, spanning
 * the view's width with rounded ends and centred vertically. The setters only store values, which
 * appear on the next draw.
 */
package com.obtenor.draw.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MobilePenWidth extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mColor = Color.BLACK;
    /**
     * Defaults to 0, so nothing is drawn until setPenWidth is called.
     */
    private float mPenWidth;

    public MobilePenWidth(Context context) {
        super(context);
    }

    public MobilePenWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobilePenWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MobilePenWidth(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getPenColor() {
        return mColor;
    }

    public float getPenWidth() {
        return mPenWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mColor);
        float width = getWidth();
        float height = getHeight();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        // Two circles of radius penWidth/2, one at each end, plus the rectangle between their
        // centres form the rounded bar; e.g. view width 100 and pen width 10 give circles centred
        // at x 5 and 95 and a 10-pixel-tall rectangle from x 5 to 95.
        canvas.drawCircle(mPenWidth / 2, height / 2, mPenWidth / 2, mPaint);
        canvas.drawCircle(width - mPenWidth / 2, height / 2, mPenWidth / 2, mPaint);
        canvas.drawRect(mPenWidth / 2, height / 2 - mPenWidth / 2, width - mPenWidth / 2, height / 2 + mPenWidth / 2, mPaint);
    }

    public void setPenColor(int color) {
        mColor = color;
    }

    public void setPenWidth(float width) {
        mPenWidth = width;
    }
}
