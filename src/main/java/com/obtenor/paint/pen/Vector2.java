/*
 * A mutable 2D offset that defaults to zero. toString prints both parts with %f, for example
 * "(1.000000,2.000000)".
 */
package com.obtenor.paint.pen;

public class Vector2 {

    public float offsetX;
    public float offsetY;

    public Vector2() {
        offsetX = 0;
        offsetY = 0;
    }

    @Override
    public String toString() {
        return String.format("(%f,%f)", offsetX, offsetY);
    }

    public Vector2(float dx1, float dy1) {
        offsetX = dx1;
        offsetY = dy1;
    }
}
