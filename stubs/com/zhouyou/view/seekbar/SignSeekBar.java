/*
 * Stand-in for SignSeekBar (com.zhouyou.view.seekbar), not served by any registry: a horizontal
 * seek bar over a float range [min, max] cut into sectionCount sections, the part left of the thumb
 * in the second track colour, the section values under the track (every sectionTextInterval-th),
 * and the value in a sign above the thumb. Set up through getConfigBuilder()...build(); with
 * touchToSeek a touch on the track moves the thumb there. Tells an OnProgressChangedListener of each
 * change (fromUser false for setProgress), of the value when the finger lifts, and of the final
 * value. Written from the callers (BackgroundSettingsDialog).
 */
package com.zhouyou.view.seekbar;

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

public class SignSeekBar extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /** The settings; build() hands them to the bar and redraws it. */
    public class SignConfigBuilder {
        float min = 0f, max = 100f, progress = 0f;
        int sectionCount = 10, sectionTextPosition = 0, sectionTextInterval = 1;
        int thumbTextSize = 14, signTextSize = 14, sectionTextSize = 14;
        int trackColor = 0xFFD7D7D7, secondTrackColor = 0xFF2196F3;
        boolean touchToSeek;

        public SignConfigBuilder min(float min) { this.min = min; return this; }
        public SignConfigBuilder max(float max) { this.max = max; return this; }
        public SignConfigBuilder progress(float progress) { this.progress = progress; return this; }
        public SignConfigBuilder sectionCount(int count) { this.sectionCount = Math.max(1, count); return this; }
        /**
         * This stub stores sectionTextPosition, and the next setters store thumbTextSize, but
         * drawing never uses either value. Section values always go under the marks, whereas the
         * library's bar places them by sectionTextPosition.
         */
        public SignConfigBuilder sectionTextPosition(int position) { this.sectionTextPosition = position; return this; }
        public SignConfigBuilder thumbTextSize(int sp) { this.thumbTextSize = sp; return this; }
        public SignConfigBuilder signTextSize(int sp) { this.signTextSize = sp; return this; }
        public SignConfigBuilder sectionTextSize(int sp) { this.sectionTextSize = sp; return this; }
        public SignConfigBuilder sectionTextInterval(int interval) { this.sectionTextInterval = Math.max(1, interval); return this; }
        public SignConfigBuilder touchToSeek() { this.touchToSeek = true; return this; }
        public SignConfigBuilder trackColor(int color) { this.trackColor = color; return this; }
        public SignConfigBuilder secondTrackColor(int color) { this.secondTrackColor = color; return this; }

        public void build() {
            if (max < min) {
                float t = max;
                max = min;
                min = t;
            }
            progress = clamp(progress);
            requestLayout();
            invalidate();
        }
    }

    private final SignConfigBuilder config = new SignConfigBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF sign = new RectF();
    private OnProgressChangedListener listener;
    private boolean dragging;

    public SignSeekBar(Context context) {
        this(context, null);
    }

    public SignSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SignConfigBuilder getConfigBuilder() {
        return config;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return Math.round(config.progress);
    }

    public float getProgressFloat() {
        return Math.round(config.progress * 10f) / 10f;
    }

    public void setProgress(float progress) {
        config.progress = clamp(progress);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), getProgressFloat(), false);
            listener.getProgressOnFinally(this, getProgress(), getProgressFloat(), false);
        }
    }

    private float clamp(float v) {
        return Math.max(config.min, Math.min(config.max, v));
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float left() {
        return getPaddingLeft() + dp(12);
    }

    private float right() {
        return getWidth() - getPaddingRight() - dp(12);
    }

    private float trackY() {
        return getPaddingTop() + sp(config.signTextSize) + dp(16);
    }

    private float xOf(float value) {
        float f = config.max > config.min ? (value - config.min) / (config.max - config.min) : 0f;
        return left() + (right() - left()) * f;
    }

    private float valueAt(float x) {
        float width = right() - left();
        float f = width > 0f ? (x - left()) / width : 0f;
        return config.min + (config.max - config.min) * Math.max(0f, Math.min(1f, f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (getPaddingTop() + getPaddingBottom() + sp(config.signTextSize) + dp(16)
                + dp(8) + sp(config.sectionTextSize) + dp(8));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = trackY();
        float x = xOf(config.progress);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(2));
        paint.setColor(config.trackColor);
        canvas.drawLine(x, y, right(), y, paint);
        paint.setColor(config.secondTrackColor);
        canvas.drawLine(left(), y, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(sp(config.sectionTextSize));
        for (int i = 0; i <= config.sectionCount; i++) {
            float value = config.min + (config.max - config.min) * i / config.sectionCount;
            float sx = xOf(value);
            paint.setColor(sx <= x ? config.secondTrackColor : config.trackColor);
            canvas.drawCircle(sx, y, dp(3), paint);
            if (i % config.sectionTextInterval == 0) {
                String text = Integer.toString(Math.round(value));
                canvas.drawText(text, sx - paint.measureText(text) / 2f, y + dp(8) - paint.ascent(), paint);
            }
        }
        paint.setColor(config.secondTrackColor);
        canvas.drawCircle(x, y, dragging ? dp(9) : dp(7), paint);
        // the value in a sign above the thumb
        paint.setTextSize(sp(config.signTextSize));
        String text = Integer.toString(getProgress());
        float w = paint.measureText(text) + dp(8);
        float bottom = y - dp(10);
        sign.set(x - w / 2f, bottom - sp(config.signTextSize) - dp(4), x + w / 2f, bottom);
        canvas.drawRoundRect(sign, dp(3), dp(3), paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, sign.left + dp(4), sign.bottom - dp(2) - paint.descent(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean onThumb = Math.abs(event.getX() - xOf(config.progress)) < dp(16);
                if (!onThumb && !config.touchToSeek) {
                    return false;
                }
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                move(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                move(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    move(value);
                    performClick();
                }
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.getProgressOnActionUp(this, getProgress(), getProgressFloat());
                    listener.getProgressOnFinally(this, getProgress(), getProgressFloat(), true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void move(float value) {
        float next = clamp(value);
        if (next == config.progress) {
            return;
        }
        config.progress = next;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), getProgressFloat(), true);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
