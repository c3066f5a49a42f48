/*
 * Stand-in for CircleMenu (com.hitomi.cmlibrary), not served by any registry: a round menu
 * button; a tap opens the menu (a ring grows around the button and its plus turns to a cross)
 * and the next tap closes it. Written from the callers: isOpened and closeMenu, with openMenu
 * as the way in.
 */
package com.hitomi.cmlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleMenu extends View {
    private static final long ANIMATION_MS = 250;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean opened;
    /** 0 closed, 1 open; animated between. */
    private float openness;
    private ValueAnimator animator;

    public CircleMenu(Context context) {
        this(context, null);
    }

    public CircleMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openMenu() {
        if (!opened) {
            opened = true;
            animateTo(1f);
        }
    }

    public void closeMenu() {
        if (opened) {
            opened = false;
            animateTo(0f);
        }
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(openness, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> {
            openness = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && inMainButton(event.getX(), event.getY())) {
            if (opened) {
                closeMenu();
            } else {
                openMenu();
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float mainRadius() {
        return Math.min(getWidth(), getHeight()) / 6f;
    }

    private boolean inMainButton(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float r = mainRadius();
        return dx * dx + dy * dy <= r * r;
    }

    /**
     * This stub draws only the main button and a ring, with no sub-menu buttons. CircleMenu, by
     * contrast, shows its sub-menu buttons around the main one while the menu is open.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = mainRadius();
        float outer = Math.min(getWidth(), getHeight()) / 2f;
        if (openness > 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 4f);
            paint.setColor(0x40000000);
            canvas.drawCircle(cx, cy, r + (outer - r - r / 8f) * openness, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF2196F3);
        canvas.drawCircle(cx, cy, r, paint);
        // a plus, turned by up to 45 degrees into a cross as the menu opens
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(r / 6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.save();
        canvas.rotate(45f * openness, cx, cy);
        float arm = r / 2f;
        canvas.drawLine(cx - arm, cy, cx + arm, cy, paint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, paint);
        canvas.restore();
    }
}
