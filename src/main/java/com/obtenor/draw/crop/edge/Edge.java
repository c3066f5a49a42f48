/*
 * Keeps the crop window's edges as process-wide enum state: each constant holds one float and the
 * offsets are static, so only one window's edges exist at a time.
 */
package com.obtenor.draw.crop.edge;

import android.graphics.Rect;

/**
 * The four edges of the crop window on screen. CropImageView sets their coordinates (in its own
 * view coordinates) whenever the window changes; offsetX/offsetY are the screen origin of the
 * overlay the window is shown in, so getRect gives the window in screen coordinates.
 */
public enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    public static int offsetX = 0;

    public static int offsetY = 0;

    private float coordinate;

    public float getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    public static Rect getRect() {
        // Each coordinate is truncated toward zero before its offset is added: LEFT at 10.7 with
        // offsetX 100 gives 110.
        return new Rect((int) LEFT.coordinate + offsetX, (int) TOP.coordinate + offsetY,
                (int) RIGHT.coordinate + offsetX, (int) BOTTOM.coordinate + offsetY);
    }
}
