/*
 * Public fields with no methods, so whoever holds an instance reads and writes its state directly.
 * The two lists are final, so the instance keeps the same list objects for its whole life. The
 * control floats start at 0 and keep the last values written, since nothing here resets them.
 */
package com.obtenor.paint.pen;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Scratch state FunStroke keeps while it builds a stroke outline: the points of the left and right
 * edges, the first and last outline point, and the two control points of the current quad segment.
 */
public class ControlBuffer {
    public final List<PointF> leftPoints = new ArrayList<>();
    public final List<PointF> rightPoints = new ArrayList<>();

    public float firstX;
    public float firstY;
    public float lastX;
    public float lastY;

    public float ctrlX1;
    public float ctrlY1;
    public float ctrlX2;
    public float ctrlY2;
}
