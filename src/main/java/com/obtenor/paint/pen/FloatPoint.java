package com.obtenor.paint.pen;

/**
 * Holds only a center position.
 */
public class FloatPoint {

    public float centerX;
    public float centerY;

    public FloatPoint(float centerX, float centerY, float angle, int radius) {
        this.centerX = centerX;
        this.centerY = centerY;
    }
}
