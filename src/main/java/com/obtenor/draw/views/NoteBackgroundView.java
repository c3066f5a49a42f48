/*
 * View that paints a note page's ruling, as grid lines, horizontal lines or a dot lattice, in a
 * colour that Utils.getComparisonColor derives from the background colour. The BgTypeItem supplies
 * the pattern type and a count that divides the view's height into equal rows. The setters only
 * store values for the next draw, and when no item is set, onDraw creates a default BgTypeItem.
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

import com.obtenor.draw.colorpicker.model.BgTypeItem;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.utils.Utils;

public class NoteBackgroundView extends View {
    private Paint paint;
    private int bgcolor;
    private DrawFilter drawFilter;
    private BgTypeItem bgTypeItem;

    private int lineWidth=2;

    public NoteBackgroundView(Context context) {
        super(context);
        bgTypeItem=null;
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public BgTypeItem getBgTypeItem() {
        return bgTypeItem;
    }

    public int getColor() {
        return bgcolor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bgTypeItem == null) {
            bgTypeItem = new BgTypeItem();
        }

        paint.setColor(Utils.getComparisonColor(bgcolor));

        // A zero count would divide by zero below, so this branch draws only a zero-length line at
        // the origin.
        if (bgTypeItem.getLineSpacing() == 0) {
            canvas.drawLine(0, 0, 0, 0, paint);

        } else {
            // The item's value is the number of rows: a 400-pixel-high view with value 10 gets
            // 40-pixel spacing, and x centres that many columns across the width, e.g. width 300
            // gives x = (300 - 400) / 2 = -50.
            float lineSpacing = getHeight() / bgTypeItem.getLineSpacing();
            float x = (getWidth() - bgTypeItem.getLineSpacing() * lineSpacing) / 2;
            if (bgTypeItem.getType() == BackgroundType.grid.ordinal()) {
                for (float i = x; i <= getWidth(); i += lineSpacing) {
                    paint.setStrokeWidth(0.5f);
                    canvas.drawLine(i, 0, i, getHeight(), paint);
                }
            }

            if (bgTypeItem.getType() == BackgroundType.grid.ordinal() || bgTypeItem.getType() == BackgroundType.line.ordinal()) {
                // Rows start half a spacing down, so with 40-pixel spacing the lines fall at 20,
                // 60, ... up to 380, centred in the height.
                for (float i = lineSpacing / 2; i <= getHeight(); i += lineSpacing) {
                    paint.setStrokeWidth(0.5f);
                    canvas.drawLine(0, i, getWidth(), i, paint);
                }
            }
            if (bgTypeItem.getType() == BackgroundType.lattice.ordinal()) {
                for (float i = x; i <= getWidth(); i += lineSpacing) {
                    for (float j = lineSpacing / 2; j <= getHeight(); j += lineSpacing) {
                        paint.setStrokeWidth(2f);
                        canvas.drawPoint(i, j, paint);
                    }
                }
            }

        }
    }

    public void setBgTypeItem(BgTypeItem bgTypeItem) {
        this.bgTypeItem = bgTypeItem;
    }

    public void setColor(int color) {
        this.bgcolor = color;
    }

    public NoteBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NoteBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
