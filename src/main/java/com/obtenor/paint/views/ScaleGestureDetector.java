/*
 * Wraps the platform pinch detector so that callbacks receive this subclass, and lets callers
 * change two things: the minimum pinch span and whether touches are shifted to screen coordinates.
 * The minimum span is written by reflection into the platform's private field. The public
 * constructor builds a Relay, hands it to the platform, then points it back at this instance. The
 * platform calls the Relay, which forwards each call to the caller's listener with this detector.
 * The raw flag is read on every onTouchEvent, so switching it affects the next event.
 */
package com.obtenor.paint.views;

import android.content.Context;
import android.view.MotionEvent;

import java.lang.reflect.Field;

/**
 * Android's ScaleGestureDetector, plus the two settings the engine changes:
 * the smallest span that counts as a pinch, and whether events are read in screen coordinates.
 */
public class ScaleGestureDetector extends android.view.ScaleGestureDetector {
    /**
     * False by default, so events reach the platform unchanged until setRaw(true) is called.
     */
    private boolean raw;

    /** Android's listener, called with this detector. */
    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        this(context, new Relay(listener));
    }

    private ScaleGestureDetector(Context context, Relay relay) {
        super(context, relay);
        // The Relay has to exist before super runs, so its back reference can only be set once the
        // platform constructor has returned.
        relay.detector = this;
    }

    private static class Relay implements android.view.ScaleGestureDetector.OnScaleGestureListener {
        final OnScaleGestureListener listener;
        ScaleGestureDetector detector;

        Relay(OnScaleGestureListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onScale(android.view.ScaleGestureDetector d) {
            // The platform's argument d is ignored; detector is the same object, typed as this
            // subclass so listeners can reach setMinSpan and setRaw.
            return listener.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
            return listener.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(android.view.ScaleGestureDetector d) {
            listener.onScaleEnd(detector);
        }
    }

    /** Android keeps the smallest pinch span (px) in a hidden field, filled from the device's config. */
    public void setMinSpan(int minSpan) {
        try {
            Field field = android.view.ScaleGestureDetector.class.getDeclaredField("mMinSpan");
            field.setAccessible(true);
            field.setInt(this, minSpan);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the platform hides the field: its own span stays
        }
    }

    /** Raw: the focus is computed in screen coordinates (getRawX/Y) instead of the view's. */
    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!raw) {
            return super.onTouchEvent(event);
        }
        // Works on a copy so the caller's event keeps its view coordinates. offsetLocation shifts
        // every pointer by the first pointer's raw-minus-local distance; for a view whose left
        // edge is at screen x 100, a local x of 20 becomes 120. The copy is recycled once the
        // platform has read it.
        MotionEvent screen = MotionEvent.obtain(event);
        screen.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
        boolean handled = super.onTouchEvent(screen);
        screen.recycle();
        return handled;
    }
}
