/*
 * A mutable float x/y pair. The constructor keeps only the centre and ignores the angle and
 * radius.
 */
package com.obtenor.paint.pen;

public class FloatPoint {

    public float x;
    public float y;

    public FloatPoint(float centerX, float centerY, float angle, int radius) {
        this.x = centerX;
        this.y = centerY;
    }
}
