/*
 * Turns a stream of touch events into a smoothed stroke. A down starts a fresh path at the touch
 * point, and each move that is far enough from the last accepted point adds one quadratic piece
 * through addSegment. An up or cancel adds the closing piece. addSegment writes every piece twice:
 * into the whole-stroke path, and into a pending path with its own bounds. A caller drains the
 * pending path with addToPath and sizes it with pointsToRect, so only the new part of the stroke
 * has to be redrawn.
 */
package com.obtenor.paint.utils;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Builds a smooth stroke path from touch points. Each move adds a quadratic segment whose control
 * point is the previous touch point and whose end lies midFactor of the way from the previous touch
 * point to the new one (0.5: the midpoint); the up event ends the path on the last point. getPath
 * holds the whole stroke, addToPath hands out the segments built since the previous addToPath and
 * pointsToRect gives their bounds.
 */
public class PathHelp {

    /** Where a segment ends between the previous and the new touch point. */
    public float midFactor = 0.5f;
    /** The last touch action fed in (MotionEvent.ACTION_*). */
    public int action = MotionEvent.ACTION_CANCEL;
    /** The last touch point accepted. */
    public float mLastx;
    public float mLasty;

    private float penWidth;
    /**
     * The live Path object of the current stroke; it is reset on every down, so it never holds
     * more than one stroke.
     */
    private final Path path = new Path();

    // segments built since the last addToPath
    private final Path pending = new Path();
    /**
     * Starts as the single start point and grows with each control point and end point added.
     */
    private final RectF pendingBounds = new RectF();
    private boolean hasPending = false;
    /**
     * Set once addToPath has handed pending out; the next addSegment then starts a new pending
     * path instead of appending to it.
     */
    private boolean flushed = false;

    // end of the last segment: where the next one starts
    private float endX;
    private float endY;
    /**
     * False before the first down and after an up or cancel; a move in that state is taken as a
     * down.
     */
    private boolean started = false;

    public PathHelp(float penWidth) {
        this.penWidth = penWidth;
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    public Path getPath() {
        return path;
    }

    public void onTouch(MotionEvent event) {
        onTouch(event.getX(), event.getY(), event.getActionMasked());
    }

    /**
     * Moves shorter than a tenth of the pen width are dropped.
     */
    public void onTouch(float x, float y, int action) {
        // With a pen width of 20 the tolerance is 2, so a move of 1.5 px from the last accepted
        // point is skipped.
        onTouch(x, y, action, penWidth / 10f);
    }

    /**
     * tolerance: a move closer than this to the last accepted point adds no segment.
     */
    public void onTouch(float x, float y, int action, float tolerance) {
        this.action = action;
        // The switch masks the action, so a raw value carrying a pointer index still lands in the
        // right case, while this.action keeps the value as given.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Down and pointer-down both start over: the earlier stroke and any pending
                // segments not yet handed out are dropped.
                path.reset();
                path.moveTo(x, y);
                pending.reset();
                pendingBounds.set(x, y, x, y);
                hasPending = false;
                flushed = false;
                mLastx = x;
                mLasty = y;
                endX = x;
                endY = y;
                started = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!started) {
                    onTouch(x, y, MotionEvent.ACTION_DOWN, tolerance);
                    // The nested call stored ACTION_DOWN; this puts the real action back so
                    // callers see the move.
                    this.action = action;
                    return;
                }
                // Measured from the last accepted point, not from endX, so a run of tiny moves is
                // held back until together they pass the tolerance.
                if (Math.hypot(x - mLastx, y - mLasty) < tolerance) {
                    return;
                }
                // With midFactor 0.5, a last point (0,0) and a move to (10,4), the piece bends
                // through (0,0) and ends at (5,2); the next piece starts there, which keeps the
                // joins smooth.
                float nx = mLastx + (x - mLastx) * midFactor;
                float ny = mLasty + (y - mLasty) * midFactor;
                addSegment(mLastx, mLasty, nx, ny);
                mLastx = x;
                mLasty = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!started) {
                    return;
                }
                // The stroke ends on the lift point, bending through the last accepted point.
                addSegment(mLastx, mLasty, x, y);
                mLastx = x;
                mLasty = y;
                // A later move without a down starts a new stroke.
                started = false;
                break;
            default:
                break;
        }
    }

    private void addSegment(float cx, float cy, float x, float y) {
        // Appending to a pending path that was already handed out would send those pieces twice,
        // and after a down hasPending is false, so in both cases pending restarts at the current
        // end point.
        if (flushed || !hasPending) {
            pending.reset();
            pending.moveTo(endX, endY);
            pendingBounds.set(endX, endY, endX, endY);
            flushed = false;
        }
        path.quadTo(cx, cy, x, y);
        pending.quadTo(cx, cy, x, y);
        // the curve stays inside the triangle of its start, control and end points
        pendingBounds.union(cx, cy);
        pendingBounds.union(x, y);
        hasPending = true;
        endX = x;
        endY = y;
    }

    /**
     * Appends the segments built since the last call to dst. False when there is none (a down, or
     * moves within the tolerance).
     */
    public boolean addToPath(Path dst) {
        // A second call with no new segment in between returns false, so the same segments are
        // never appended twice.
        if (!hasPending || flushed) {
            return false;
        }
        dst.addPath(pending);
        flushed = true;
        return true;
    }

    /**
     * Sets rect to the bounds of the latest segments (those addToPath hands out), grown by pad on
     * every side.
     */
    public void pointsToRect(Rect rect, int pad) {
        // The bounds stay as they were after addToPath, so calling this afterwards still covers
        // the handed-out segments; floor and ceil widen fractional edges, e.g. left 3.2 with pad 2
        // gives 1, right 7.1 gives 10.
        rect.set((int) Math.floor(pendingBounds.left) - pad, (int) Math.floor(pendingBounds.top) - pad,
                (int) Math.ceil(pendingBounds.right) + pad, (int) Math.ceil(pendingBounds.bottom) + pad);
    }
}
