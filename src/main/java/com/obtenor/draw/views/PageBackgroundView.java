/*
 * View that paints a page's ruling (grid, lines, dot lattice, their interval variants, or a
 * diagonal cross grid) from the stored type, colour and alpha on each draw. The view's width sets
 * the scale: major spacing is a quarter of the width, and interval variants add faded minor marks
 * at a quarter of that. The colour comes from Utils.getComparisonColor on the background colour
 * with its alpha replaced, and the empty type draws nothing.
 */
package com.obtenor.draw.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.utils.Utils;

public class PageBackgroundView extends View {
    private Paint paint;
    private BackgroundType type = BackgroundType.grid;
    private int bgcolor;
    private int backgroundAlpha = 255;
    private DrawFilter drawFilter;

    private int lineWidth = 2;

    public PageBackgroundView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public int getColor() {
        return bgcolor;
    }

    public BackgroundType getType() {
        return type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = Utils.dpiTopixel(getContext(), 1);
        // The stored alpha is treated as a percentage scaled to 0-255 and then replaces the top
        // byte of the colour; e.g. 40 gives 102 (0x66).
        int di = getBackgroundAlpha() * 255 / 100;
        int color = di << 24 | (Utils.getComparisonColor(bgcolor) & 0xFFFFFF);
        // Scaling the alpha by 0x90/0xFF gives the faded colour used for minor lines and dots.
        int fadeColor = (di * 0x90 / 0xFF) << 24 | (color & 0xFFFFFF);
        paint.setColor(color);
        if (type == BackgroundType.empty) {
            return;
        }

        int w = getWidth();
        int h = getHeight();
        // w / 4 is integer division before widening, e.g. width 802 gives big 200 and small 50.
        float big = w / 4;
        float small = big / 4;
        paint.setStrokeWidth(density);
        boolean isInterval = (type == BackgroundType.intervalGrid || type == BackgroundType.intervalLattice);
        if (type == BackgroundType.grid || type == BackgroundType.intervalGrid) {
            for(float i = 0; i <= w; i += isInterval ? small : big){
                // Marks on multiples of big keep the full colour and the rest are faded; with big
                // 200 and small 50 the interval grid draws at 0, 50, 100, ..., and only 0, 200,
                // 400, ... are full.
                if(i % big == 0){
                    paint.setColor(color);
                } else {
                    paint.setColor(fadeColor);
                }
                canvas.drawLine(i, 0, i, h, paint);
            }
        }

        paint.setStrokeWidth(density);
        if(type == BackgroundType.grid || type == BackgroundType.line || type == BackgroundType.intervalGrid){
            for (float i = 0; i <= h; i += isInterval ? small : big) {
                if(i % big == 0){
                    paint.setColor(color);
                } else {
                    paint.setColor(fadeColor);
                }
                canvas.drawLine(0, i, w, i, paint);
            }
        }

        if (type == BackgroundType.lattice || type == BackgroundType.intervalLattice) {
            paint.setStrokeWidth(density * 3);
            float start = big / 2;
            float spacing = big;
            // Interval lattices halve both offset and spacing, so with big 200 the dots run from
            // 50 every 100 instead of from 100 every 200.
            if (isInterval) {
                start = start / 2;
                spacing = spacing / 2;
            }
            for (float i = start; i <= getWidth(); i += spacing) {
                for (float j = start; j <= getHeight(); j += spacing) {
                    // A dot is full colour only when both coordinates plus start are multiples of
                    // big, e.g. 150 + 50 = 200 qualifies but 50 + 50 does not; in the plain
                    // lattice every dot qualifies.
                    if((j+start) % big == 0 && (i + start) % big == 0){
                        paint.setColor(color);
                    } else {
                        paint.setColor(fadeColor);
                    }
                    canvas.drawPoint(i, j, paint);
                }
            }
        }

        if(type == BackgroundType.crossGrid) {
            paint.setColor(fadeColor);
            int length = w;
            if(h < w) {
                length = h;
            }

            int line = (int) Math.sqrt(2) * length;
            int temp = -line;

            // line and temp are the bottom-edge x ends of two diagonals drawn from each top-edge
            // point, one leaning each way; both advance by small together with i.
            for(int i = 0; i < w; i += small) {
                canvas.drawLine(i, 0, line, h, paint);
                canvas.drawLine(i, 0, temp, h, paint);
                line += small;
                temp += small;
            }
            line = (int) ((int) Math.sqrt(2) * length - small);
            // This loop adds diagonals starting down the left edge, and the one after it adds
            // diagonals starting down the right edge, each ending on the bottom edge.
            for(int i = (int)small; i < h; i += small) {
                canvas.drawLine(0, i, line, h, paint);
                line -= small;
            }
            line = w - (int) Math.sqrt(2) * length;
            for(int i = 0; i < h; i += small) {
                canvas.drawLine(w, i, line, h, paint);
                line += small;
            }
        }
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public void setColor(int color) {
        this.bgcolor = color;
    }

    public void setType(BackgroundType type) {
        this.type = type;
    }

    public PageBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
