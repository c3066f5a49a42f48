/*
 * A mutable per-point pen state holding position, pressure, size, angle, stroke and colour
 * indices, a path, a bounds and dirty rectangle, and a lock flag. clone makes copies of the path
 * and both rectangles, so edits to a clone's geometry do not reach the original. It does not copy
 * the locked flag, so a clone always starts unlocked.
 */
package com.obtenor.paint.pen;

import android.graphics.Path;
import android.graphics.Rect;

/**
 * 画笔状态
 */
public class StrokeState {

    public StrokeState()
    {
        x=y=0;
        pressure = 0;
        size = 0;
        path = null;
        dirtyRect = null;
        colorIndex = strokeIndex = 0;
    }
    private boolean locked = false;

    public boolean isLocked() {
        return locked;
    }

    public float x;
    public float y;
    public float pressure;
    public float size;
    public float angle;
    public int strokeIndex;
    public int colorIndex;
    public Path path = null;
    public Rect bounds = new Rect();

    public Rect dirtyRect = null;

    public float threshold = -1000001;

    @Override
    public StrokeState clone() {
        StrokeState state = new StrokeState();
        state.x = x;
        state.y = y;
        state.pressure = pressure;
        state.size = size;
        state.threshold = threshold;
        state.angle = angle;
        state.strokeIndex = strokeIndex;
        state.colorIndex = colorIndex;
        // Path's copy constructor gives the clone its own path, and a null path stays null.
        state.path  = path != null ? new Path(path) : null;

        state.bounds = new Rect(bounds);
        state.dirtyRect = new Rect(dirtyRect);

        return state;
    }

    /**
     * Only the position is set here. Every other field keeps its declared initial value, such as
     * bounds as an empty Rect and threshold at its default.
     */
    public StrokeState(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setPosition(float x, float y, float angle)
    {
        this.x = x;
        this.y = y;
        this.angle = angle;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        // Prints the position with two decimals, for example "[1.50, 2.00]".
        return String.format("[%.2f, %.2f]", x ,y);
    }
}
