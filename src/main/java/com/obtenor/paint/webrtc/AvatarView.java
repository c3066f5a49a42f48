/*
 * Draws a round avatar badge: a circle filled with the avatar color, with the name shown by the
 * base text view drawn over it and coloured through the UserTitleInterface setters.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AvatarView extends AppCompatTextView implements UserTitleInterface {

    private String name = "";
    private int nameColor = Color.BLACK;
    private int color = Color.WHITE;

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        // The radius is half the width and integer division rounds down, so an 81-wide view gets a
        // circle centred at x 40 with radius 40.
        c.drawCircle(w / 2, h / 2, w / 2, p);
        p.setColor(nameColor);
        setTextColor(nameColor);
        // The circle is painted before the base class draws its text, so the name lands on top of
        // the fill.
        super.onDraw(c);
    }

    public void setName(String name) {
        this.name = name;
        setText(name);
        invalidate();
    }

    @Override
    public void setNameColor(int color) {
        setTextColor(color);
        nameColor = color;
        invalidate();
    }

    public void setAvatarColor(int color) {
        this.color = color;
        invalidate();
    }
}
