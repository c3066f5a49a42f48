/*
 * Stand-in for IndicatorSeekBar (com.warkiz.widget), not served by any registry: a horizontal
 * seek bar over a float range [min, max] with optional tick marks, showing the value in an
 * indicator above the thumb while it is dragged. It tells an OnSeekBarChangeListener of progress
 * changes (fromUserTouch false for setProgress), of the nearest tick changing, and of the start
 * and end of a drag. XML attributes read by name: isb_min, isb_max, isb_progress, isb_tick_num,
 * isb_progress_value_float, isb_thumb_color, isb_track_progress_bar_color,
 * isb_track_background_bar_color. Written from the callers: setOnSeekChangeListener,
 * setProgress(float), getProgressFloat and the listener's four methods.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.Locale;

public class IndicatorSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        /** The thumb came nearest to another tick (0 is the first); textBelowTick is its value. */
        void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch);

        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        void onStopTrackingTouch(IndicatorSeekBar seekBar);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF indicator = new RectF();
    private float min = 0f;
    private float max = 100f;
    private float progress = 0f;
    private int tickNum;
    private boolean floatProgress;
    private int thumbColor = 0xFF2196F3;
    private int progressColor = 0xFF2196F3;
    private int backgroundColor = 0xFFD7D7D7;
    private boolean dragging;
    private int lastTick = -1;
    private OnSeekBarChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                readAttribute(attrs, i);
            }
        }
        if (max < min) {
            float t = max;
            max = min;
            min = t;
        }
        progress = clamp(progress);
        lastTick = tickOf(progress);
        paint.setTextSize(sp(12));
    }

    private void readAttribute(AttributeSet attrs, int i) {
        String name = attrs.getAttributeName(i);
        String value = resolved(attrs, i);
        if (value == null) {
            return;
        }
        try {
            switch (name) {
                case "isb_min": min = Float.parseFloat(value); break;
                case "isb_max": max = Float.parseFloat(value); break;
                case "isb_progress": progress = Float.parseFloat(value); break;
                case "isb_tick_num": tickNum = Math.max(0, (int) Float.parseFloat(value)); break;
                case "isb_progress_value_float": floatProgress = Boolean.parseBoolean(value); break;
                case "isb_thumb_color": thumbColor = Color.parseColor(value); break;
                case "isb_track_progress_bar_color": progressColor = Color.parseColor(value); break;
                case "isb_track_background_bar_color": backgroundColor = Color.parseColor(value); break;
                // Any other attribute of the library, such as isb_show_indicator or
                // isb_indicator_color, is ignored here and keeps its look fixed, unlike
                // IndicatorSeekBar, which applies them.
                default: break;
            }
        } catch (IllegalArgumentException badValue) {
            // a value of another form keeps the default
        }
    }

    /** The attribute's value as text, following a resource reference to its value. */
    private String resolved(AttributeSet attrs, int i) {
        int res = attrs.getAttributeResourceValue(i, 0);
        if (res == 0) {
            return attrs.getAttributeValue(i);
        }
        TypedValue tv = new TypedValue();
        try {
            getResources().getValue(res, tv, true);
        } catch (RuntimeException notFound) {
            return null;
        }
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return String.format(Locale.ROOT, "#%08x", tv.data);
        }
        if (tv.type == TypedValue.TYPE_FLOAT) {
            return Float.toString(tv.getFloat());
        }
        if (tv.type == TypedValue.TYPE_INT_BOOLEAN) {
            return Boolean.toString(tv.data != 0);
        }
        if (tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) {
            return Integer.toString(tv.data);
        }
        CharSequence s = tv.coerceToString();
        return s == null ? null : s.toString();
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public int getProgress() {
        return Math.round(progress);
    }

    /** The progress to one decimal place. */
    public float getProgressFloat() {
        return Math.round(progress * 10f) / 10f;
    }

    public void setProgress(float progress) {
        update(progress, false);
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    private void update(float value, boolean fromUser) {
        float next = clamp(value);
        boolean changed = next != progress;
        progress = next;
        invalidate();
        if (listener != null && (changed || !fromUser)) {
            listener.onProgressChanged(this, getProgress(), getProgressFloat(), fromUser);
        }
        int tick = tickOf(progress);
        if (tick != lastTick) {
            lastTick = tick;
            if (listener != null && tick >= 0) {
                listener.onSectionChanged(this, tick, tickText(tick), fromUser);
            }
        }
    }

    /** Index of the tick nearest to the value, -1 without ticks. */
    private int tickOf(float value) {
        if (tickNum < 2 || max <= min) {
            return -1;
        }
        return Math.round((value - min) / (max - min) * (tickNum - 1));
    }

    private String tickText(int tick) {
        float value = min + (max - min) * tick / (tickNum - 1);
        return format(value);
    }

    private String format(float value) {
        return floatProgress ? String.format(Locale.ROOT, "%.1f", value) : Integer.toString(Math.round(value));
    }

    private float thumbRadius() {
        return dp(8);
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    private float trackY() {
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        return bottom - Math.min(thumbRadius(), (bottom - top) / 2f) - dp(2);
    }

    private float xOf(float value) {
        float f = max > min ? (value - min) / (max - min) : 0f;
        return trackLeft() + (trackRight() - trackLeft()) * f;
    }

    private float valueAt(float x) {
        float width = trackRight() - trackLeft();
        float f = width > 0f ? (x - trackLeft()) / width : 0f;
        return min + (max - min) * Math.max(0f, Math.min(1f, f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (getPaddingTop() + getPaddingBottom() + 2 * thumbRadius() + dp(4) + sp(12) + dp(12));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = trackY();
        float x = xOf(progress);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(2));
        paint.setColor(backgroundColor);
        canvas.drawLine(x, y, trackRight(), y, paint);
        paint.setColor(progressColor);
        canvas.drawLine(trackLeft(), y, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        if (tickNum >= 2) {
            for (int i = 0; i < tickNum; i++) {
                float tx = trackLeft() + (trackRight() - trackLeft()) * i / (tickNum - 1);
                paint.setColor(tx <= x ? progressColor : backgroundColor);
                canvas.drawCircle(tx, y, dp(3), paint);
            }
        }
        paint.setColor(thumbColor);
        canvas.drawCircle(x, y, dragging ? thumbRadius() * 1.2f : thumbRadius(), paint);
        if (dragging) {
            drawIndicator(canvas, x, y - thumbRadius() * 1.2f - dp(4));
        }
    }

    /** The value in a rounded box whose bottom is at (x, bottom). */
    private void drawIndicator(Canvas canvas, float x, float bottom) {
        String text = format(progress);
        float pad = dp(6);
        float w = paint.measureText(text) + 2 * pad;
        float h = -paint.ascent() + paint.descent() + pad;
        float left = Math.max(0f, Math.min(getWidth() - w, x - w / 2f));
        indicator.set(left, bottom - h, left + w, bottom);
        paint.setColor(thumbColor);
        canvas.drawRoundRect(indicator, dp(4), dp(4), paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, indicator.left + pad, indicator.bottom - pad / 2f - paint.descent(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this, Math.max(0, tickOf(progress)));
                }
                update(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    update(valueAt(event.getX()), true);
                    performClick();
                }
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
