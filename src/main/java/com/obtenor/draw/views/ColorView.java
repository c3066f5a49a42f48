/*
 * Tints its image with a SRC_ATOP color filter that follows the view's state. On each draw it
 * compares the enabled and activated flags with the values last seen, and re-tints only when one
 * has changed. A disabled view takes the disabled color. An activated view takes the activated or
 * normal color, unless setColor has made the view colorful, in which case activation no longer
 * changes the tint.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtenor.draw.R;

public class ColorView extends ImageView {
    private int color = getResources().getColor(R.color.icon_normal_color);
    /**
     * Captured at construction, so onDraw applies no tint until a state differs from these values.
     */
    private boolean mLastEnabledState = isEnabled();
    private boolean mLastActivatedState = isActivated();
    private boolean colorful = false;
    private float centerX;
    private float centerY;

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

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean enabledState = isEnabled();
        boolean activatedState = isActivated();
        if (enabledState != mLastEnabledState) {
            if (enabledState) {
                // Re-enabling restores color, which is the normal icon color until setColor
                // changes it.
                setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else {
                setColorFilter(getResources().getColor(R.color.icon_disabled_color), PorterDuff.Mode.SRC_ATOP);
            }
            mLastEnabledState = enabledState;
        }
        if (!colorful) {
            if (activatedState != mLastActivatedState) {
                if (activatedState) {
                    setColorFilter(getResources().getColor(R.color.icon_activated_color), PorterDuff.Mode.SRC_ATOP);
                } else {
                    setColorFilter(getResources().getColor(R.color.icon_normal_color), PorterDuff.Mode.SRC_ATOP);
                }
                mLastActivatedState = activatedState;
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
    }

    /**
     * Applies at once and sets colorful, so from then on only enabling and disabling alter the
     * tint.
     */
    public void setColor(int color) {
        this.color = color;
        colorful = true;
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
