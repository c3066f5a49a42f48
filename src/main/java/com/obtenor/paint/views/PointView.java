/*
 * Plain View subclass whose four constructors pass straight to View's matching ones, so it can be
 * created in code or inflated from XML with an optional default style attribute and resource.
 * onDraw adds nothing to View's own drawing.
 */
package com.obtenor.paint.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class PointView extends View {

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public PointView(Context context) {
        super(context);
    }

    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PointView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
