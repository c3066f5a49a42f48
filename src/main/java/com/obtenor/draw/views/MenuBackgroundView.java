/*
 * Paints a fixed-size circular menu background: a central disc inside three rings of pie wedges,
 * with one colour per wedge on the inner ring and a single colour with small gaps on the outer
 * two. onDraw works from the outside in, and every disc drawn after a ring of pie slices hides
 * that ring's inner part, leaving a band edged in the separator colour. Sizes come from dimension
 * resources read once in init. The wedge counts match the 8, 12 and 12 items MenuView places on
 * its rings.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obtenor.draw.R;

import java.util.ArrayList;

/**
 * 菜单背景
 */
public class MenuBackgroundView extends View {

    /**
     * One fill paint per colour; drawcolorRing takes entry i for inner wedge i, so fewer than
     * eight colours throws IndexOutOfBoundsException.
     */
    private ArrayList<Paint> mPaints;
    private RectF mRingRect;
    private RectF mRingRect1;
    private RectF mRingRect2;
    private ArrayList<Integer> mLevelStartAngles;
    private int radius;
    private int ringSpacing;
    private int firstRingNum;
    private int secondRingNum;
    private int thirdRingNum;
    private int mCanvasWidth;
    private int mCanvasHeight;
    private Context context;
    private Paint separatePaint;
    private Paint ringPaint;

    public MenuBackgroundView(Context context) {
        super(context);
        init(context);
    }

    public MenuBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MenuBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        firstRingNum = 8;
        secondRingNum = 12;
        thirdRingNum = 12;
        ringSpacing = (int) getResources().getDimension(R.dimen.ring_spacing);
        radius = (int) getResources().getDimension(R.dimen.backgroundview_radius);
        mLevelStartAngles = new ArrayList<Integer>();
        // Both sides come from menuview_size, so the rings centre on that square whatever size the
        // view is laid out at.
        mCanvasWidth = (int) getResources().getDimension(R.dimen.menuview_size);
        mCanvasHeight = (int) getResources().getDimension(R.dimen.menuview_size);
        mPaints = new ArrayList<Paint>();
        initPaint("#FFFFFF",
                "#4CAF50",
                "#009688",
                "#2196F3",
                "#7e57c2",
                "#ef5350",
                "#FF9800",
                "#FFEB3B");
        initRect();
    }

    /**
     * Half-sides are radius plus one, two and three spacings, the last 1 px wider; size 400,
     * radius 100 and spacing 40 give an inner square from 60 to 340.
     */
    private void initRect() {
        mRingRect = new RectF(
                mCanvasWidth / 2 - radius - ringSpacing,
                mCanvasHeight / 2 - radius - ringSpacing,
                mCanvasWidth / 2 + radius + ringSpacing,
                mCanvasHeight / 2 + radius + ringSpacing);
        mRingRect1 = new RectF(
                mCanvasWidth / 2 - radius - ringSpacing * 2,
                mCanvasHeight / 2 - radius - ringSpacing * 2,
                mCanvasWidth / 2 + radius + ringSpacing * 2,
                mCanvasHeight / 2 + radius + ringSpacing * 2);
        mRingRect2 = new RectF(
                mCanvasWidth / 2 - radius - ringSpacing * 3 - 1,
                mCanvasHeight / 2 - radius - ringSpacing * 3 - 1,
                mCanvasWidth / 2 + radius + ringSpacing * 3 + 1,
                mCanvasHeight / 2 + radius + ringSpacing * 3 + 1);
    }

    public void initPaint(String... pColor) {
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i < pColor.length; i++) {
            colors.add(Color.parseColor(pColor[i]));
        }
        initPaint(colors);
    }

    /**
     * Replaces all paints without redrawing; the new colours show on the next onDraw.
     */
    public void initPaint(ArrayList<Integer> colors) {
        mPaints.clear();
        for (int i = 0; i < colors.size(); i++) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors.get(i));
            mPaints.add(paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        separatePaint = new Paint();
        separatePaint.setAntiAlias(true);
        separatePaint.setStyle(Paint.Style.FILL);
        separatePaint.setColor(getResources().getColor(R.color.erase_text_color));
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(getResources().getColor(R.color.colorPrimary));
        // Each separator disc is 1 px larger in radius than the ring square drawn over it, which
        // leaves a 1 px outline.
        canvas.drawCircle(mCanvasWidth / 2, mCanvasHeight / 2, radius + ringSpacing * 3 + 2, separatePaint);
        drawRing(thirdRingNum, canvas, mRingRect2);
        canvas.drawCircle(mCanvasWidth / 2, mCanvasHeight / 2, radius + ringSpacing * 2 + 1, separatePaint);
        drawRing(secondRingNum, canvas, mRingRect1);
        canvas.drawCircle(mCanvasWidth / 2, mCanvasHeight / 2, radius + ringSpacing + 1, separatePaint);
        drawcolorRing(firstRingNum, canvas, mRingRect);
        canvas.drawCircle(mCanvasWidth / 2, mCanvasHeight / 2, radius, separatePaint);
        canvas.drawCircle(mCanvasWidth / 2, mCanvasHeight / 2, radius - 1, ringPaint);
    }

    /**
     * 画彩色环
     */
    private void drawcolorRing(int ringNum, Canvas canvas, RectF mRingRect) {
        mLevelStartAngles.clear();
        for (int i = 0; i < ringNum; i++) {
            // Colours run in reverse order from a half-wedge offset; for 8 wedges, i = 0 starts at
            // 2520 / 8 + 180 / 8 = 315 + 22 = 337 degrees, clockwise from 3 o'clock as drawArc
            // counts. The extra 0.2 degree makes neighbouring wedges overlap so no seam shows.
            mLevelStartAngles.add((ringNum - i - 1) * 360 / ringNum + 180 / ringNum);
            drawRingView(canvas, mLevelStartAngles.get(i), (float) (360 / ringNum + 0.2), mPaints.get(i),
                    mRingRect);
        }
    }

    /**
     * 画单色环
     */
    private void drawRing(int ringNum, Canvas canvas, RectF mRingRect) {
        mLevelStartAngles.clear();
        for (int i = 0; i < ringNum; i++) {
            // For 12 wedges the starts are 15, 45, 75 and so on, and each wedge sweeps 29.7
            // degrees, so 0.3 degree gaps show the separator disc beneath.
            mLevelStartAngles.add(i * 360 / ringNum + 180 / ringNum);
            drawRingView(canvas, mLevelStartAngles.get(i), (float) (360 / ringNum - 0.3), ringPaint,
                    mRingRect);
        }
    }

    private void drawRingView(Canvas canvas, int startAngle, float sweepAngle, Paint paint,
            RectF mRingRect) {
        if (sweepAngle != 0) {
            // With useCenter true, each arc fills a whole pie slice; the next, smaller disc in
            // onDraw covers its inner part.
            canvas.drawArc(mRingRect, startAngle, sweepAngle, true, paint);
        }
    }
}
