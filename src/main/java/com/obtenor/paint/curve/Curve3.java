/*
 * Smooths a stroke into quadratic pieces. Each point given to setPosition moves the old handle to
 * origin and makes the previous point the control (anchor). It then puts handle at the midpoint
 * toward the new point, so evaluate traces origin to handle, bent by anchor. update ends a stroke
 * with a straight piece up to the last point, and setCurve starts one from two known points. All
 * four vectors are mutable state rewritten by those calls, so evaluate reflects only the most
 * recent one.
 */
package com.obtenor.paint.curve;

import com.obtenor.paint.pen.StrokeState;
import com.obtenor.paint.utils.Utils;

public class Curve3 {
    /**
     * anchor is the control point, origin and handle are the ends of the piece that evaluate
     * draws, and target is the latest input point.
     */
    private Vector3 anchor = new Vector3();
    private Vector3 handle = new Vector3();
    private Vector3 target = new Vector3();
    private Vector3 origin = new Vector3();

    @Override
    public Curve3 clone() {
        // Each vector is copied, so the clone and this curve can be changed independently.
        Curve3 clonedValue = new Curve3();
        clonedValue.anchor = anchor.clone();
        clonedValue.handle = handle.clone();
        clonedValue.target = target.clone();
        clonedValue.origin =  origin.clone();
        return clonedValue;
    }

    public void update() {
        // Example: handle (3,0) and target (4,0) give origin (3,0), anchor (3.5,0) and handle
        // (4,0). The result is a straight finish that reaches the last point.
        origin.copyFrom(handle);
        float x0 = origin.x, x1 = target.x, a0 = midpoint(x1, x0);
        float y0 = origin.y, y1 = target.y, a1 = midpoint(y1, y0);
        float z0 = origin.z, z1 = target.z, a2 = midpoint(z1, z0);
        anchor.set(a0, a1, a2);
        handle.copyFrom(target);
    }

    public void release() {
        // After this, every method that touches a vector, clone and evaluate included, throws
        // NullPointerException.
        this.anchor =  null;
        this.handle = null;
        this.target = null;
        this.origin = null;
    }

    public class Vector3 {
        public float x, y, z;
        @Override
        public Vector3 clone() {
            Vector3 result = new Vector3();
            result.x = x;
            result.y = y;
            result.z = z;
            return result;
        }

        void set(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        void copyFrom(Vector3 v) {
            this.x = v.x;
            this.y = v.y;
            this.z = v.z;
        }

        @Override
        public String toString() {
            // Prints only x and y to two decimals; z is left out.
            return String.format(
                    "(%.02f, %.02f)", x, y
            );
        }
    }
    public Curve3() {
    }

    public void setPosition(float x, float y, float z) {
        // Example: with handle (1,0) and target (2,0), setPosition(4,0,0) gives origin (1,0),
        // anchor (2,0), handle (3,0) and target (4,0). The drawn piece runs from 1 to 3, bending
        // toward 2, and the last half to 4 waits for the next point or for update.
        origin.copyFrom(handle);
        anchor.copyFrom(target);
        float x0 = target.x;
        float a0 = midpoint(x0, x);
        float y0 = target.y;
        float a1 = midpoint(y0, y);
        float z0 = target.z;
        float a2 = midpoint(z0, z);
        handle.set(a0, a1, a2);
        target.set(x, y, z);
    }

    public void copyFrom(StrokeState state) {
        // The stroke angle is carried in z, so zAt interpolates it linearly rather than along the
        // Bezier.
        setPosition(state.x, state.y, state.angle);
    }

    public void setSegments(int segments) {
    }

    /**
     * 获取 t 处的值 Returns the Point at t on the curve.
     */
    public StrokeState evaluate(float t) {
        // A t of zero is nudged to 0.01, so the returned state lies just past origin, not on it.
        if (Utils.isFloatEqual(t, 0f)) {
            t = 0.01f;
        }
        float x = xAt(t);
        float y = yAt(t);
        float z = zAt(t);
        StrokeState state = new StrokeState();
        // z is passed as the third argument alongside the Bezier x and y.
        state.setPosition(x, y, z);
        return state;
    }

    public void setCurve(float x0, float y0, float z0, float x1, float y1, float z1) {
        // Example: (0,0) to (8,0) gives handle (4,0), anchor (2,0) and target (8,0). evaluate then
        // covers only 0 to 4 on a straight line, leaving the rest to later setPosition calls.
        origin.set(x0, y0, z0);
        float ax = midpoint(x0, x1);
        float ay = midpoint(y0, y1);
        float az = midpoint(z0, z1);
        handle.set(ax, ay, az);
        anchor.set(midpoint(x0, ax), midpoint(y0, ay), midpoint(z0, az));
        target.set(x1, y1, z1);
    }

    public void setCurveBetween(StrokeState from, StrokeState to) {
        setCurve(from.x, from.y, from.angle, to.x, to.y, to.angle);
    }

    /**
     * Quadratic Bezier of x from origin to handle, with anchor as control point.
     */
    private float xAt(float t) {
        float x0 = origin.x;
        float a0 = anchor.x;
        float b0 = handle.x;
        return bezier(x0, a0, b0, t);
    }

    /**
     * Quadratic Bezier of y from origin to handle, with anchor as control point.
     */
    private float yAt(float t) {
        float y0 = origin.y;
        float a1 = anchor.y;
        float b1 = handle.y;
        return bezier(y0, a1, b1, t);
    }

    // z is interpolated linearly
    private float zAt(float t) {
        float a2 = origin.z;
        float b2 = handle.z;
        return lerp(a2, b2, t);
    }

    // Point halfway from a to b
    private float midpoint(float a, float b) {
        final float multiplier = 1.5f;
        // 1.5/3 is 0.5, so this is the plain midpoint: midpoint(2,6) = 2 + 4*0.5 = 4.
        return a + (b - a) * multiplier / 3;
    }

    private static final float bezier(float p0, float p1, float p2, float t) {
        float k = 1 - t;
        // Uses the quadratic Bezier weights (1-t)^2, 2(1-t)t and t^2. With t=0.5 and points 0, 2,
        // 4 this gives 0 + 1 + 1 = 2.
        return k * k * p0 + 2 * (1 - t) * t * p1 + t * t * p2;
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
