/*
 * Briefly flashes a screen rectangle above a drawing panel using one overlay view, created on
 * first use and added to the hosting AppCompatActivity. flash sizes, places and colours the
 * overlay, then a ValueAnimator drives its alpha through updateFlash, which hides the overlay and
 * cancels the animation once the panel reports a touch. register attaches touch, status and draw
 * listeners to the panel, and the touch and status listeners call dismiss on a finger-up event or
 * on statuses 3 and 4.
 */
package com.obtenor.paint.bitmapcache;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;

public class FlashIndicator {
    /**
     * Created on the first flash and reused afterwards; it stays attached to the activity's
     * content.
     */
    private View flashView = null;
    /**
     * Scratch rectangle reused by every flash and emptied after each use.
     */
    private Rect bounds = new Rect();
    private PanelManager panel = null;

    public FlashIndicator(PanelManager panel) {
        this.panel = panel;
    }

    public void flash(Rect rect) {
        Context context = panel.getContext();
        // The overlay is attached with addContentView, so other kinds of context get no flash.
        if(!(context instanceof AppCompatActivity))
            return;
        final AppCompatActivity activity = (AppCompatActivity)context;
        if(panel.isTouching())
            return;
        if(flashView==null){
            flashView = new View(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            activity.addContentView(flashView,layoutParams);
        }

        View flash = flashView;
        bounds.set(rect);
        // Sizes the overlay to the rectangle and moves it to the rectangle's top-left corner; for
        // example, (10,20,110,70) gives a 100x50 view at x=10, y=20.
        flash.setLayoutParams(new FrameLayout.LayoutParams(bounds.width(),bounds.height()));
        flash.setX(bounds.left);
        flash.setY(bounds.top);
        bounds.setEmpty();

        // The colour comes from Utils.getComparisonColor applied to the current page's background
        // colour.
        flash.setBackgroundColor(Utils.getComparisonColor(panel.getBackgroundColor(panel.getCurrentPage())));
        // Stays hidden until the first animation update makes it visible.
        flash.setVisibility(View.GONE);

        // Alpha fades from 0.03 to 0 over 300 ms per cycle, so the flash stays faint.
        ValueAnimator animator = ValueAnimator.ofFloat(0.03f, 0.0f);
        animator.setDuration(300);
        animator.start();
        animator.setRepeatCount(3);
        animator.addUpdateListener(animation -> updateFlash(flash, animation));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay is hidden on both end and cancel, so it does not stay on screen
                // after the animation stops.
                flash.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                flash.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public void dismiss() {
        panel.getMessageHandler();
    }

    public void register() {
        Context context = panel.getContext();
        if(!(context instanceof AppCompatActivity))
            return;
        final AppCompatActivity activity = (AppCompatActivity)context;
        panel.addOnTouchListener(this::onTouch);
        panel.addOnStatusChangedListener(this::onStatusChanged);
        panel.addOnDrawEventListener(this::onDrawEvent);
    }

    public void release() {
    }

    /**
     * Runs on every frame: a touch cancels the animation and hides the overlay, and otherwise the
     * animated value becomes the overlay's alpha.
     */
    private void updateFlash(View flashView, ValueAnimator animation) {
        if (panel.isTouching()) {
            animation.cancel();
            flashView.setVisibility(View.GONE);
            return;
        }
        flashView.setAlpha(((Float) animation.getAnimatedValue()).floatValue());
        flashView.setVisibility(View.VISIBLE);
    }

    private void onTouch(PanelManager m, MotionEvent event) {
        if(PanelManager.isUpEvent(event.getActionMasked())){
            dismiss();
        }
    }

    private void onStatusChanged(int newStatus) {
        if (newStatus == 4 || newStatus == 3) {
            dismiss();
        }
    }

    private void onDrawEvent(Rect rect) {
        panel.getStatus();
    }
}
