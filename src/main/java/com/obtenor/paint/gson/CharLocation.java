/*
 * Holds a rectangle's four edges as plain int fields, so Gson can write and read them and the code
 * can convert to and from Android's Rect.
 */
package com.obtenor.paint.gson;

import android.graphics.Rect;

/**
 * Gson form of the bounds of one recognized handwritten character, in page coordinates.
 */
public class CharLocation {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public void set(Rect rect) {
        left = rect.left;
        top = rect.top;
        right = rect.right;
        bottom = rect.bottom;
    }

    /**
     * Returns a new Rect on each call, so a caller may change it without touching these fields.
     */
    public Rect toRect() {
        return new Rect(left, top, right, bottom);
    }

    @Override
    public String toString() {
        // For example, a box from (10, 20) to (30, 40) prints as (10, 20 - 30, 40).
        return "(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }
}
