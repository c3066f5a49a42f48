/*
 * lineCorners returns the closed outline of a line segment whose thickness can differ at each end,
 * as four corners plus the first corner repeated.
 */
package com.obtenor.paint.pen;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class ThickLineShape {

    float lastLeftX;
    float lastLeftY;
    float lastRightX;
    float lastRightY;
    float startLeftX;
    float startLeftY;

    int pointCount = 0;

    float startRightX;
    float startRightY;
    float cursorX = -100.0f;
    float cursorY = -100.0f;
    boolean dragging = false;

    int mode = 0;

    public static List<PointF> lineCorners(float x1, float y1, float x2, float y2, float brushWidth1, float brushWidth2) {

        float dx = x2 - x1;
        float dy = y2 - y1;

        float phi = (float) Math.atan2(dy, dx);

        // (sin phi, -cos phi) is perpendicular to the segment direction, scaled by half of each
        // end's width. For example, (0,0)-(10,0) with widths 4 and 2 gives phi 0, dy1 2 and dy2 1,
        // so the corners are (0,-2), (0,2), (10,1), (10,-1).
        float dx1 = (float) (Math.sin(phi) * (brushWidth1 / 2f));
        float dy1 = (float) (Math.cos(phi) * (brushWidth1 / 2f));
        float dx2 = (float) (Math.sin(phi) * (brushWidth2 / 2f));
        float dy2 = (float) (Math.cos(phi) * (brushWidth2 / 2f));

        List<PointF> result = new ArrayList<>();
        result.add(new PointF(x1 + dx1, y1 - dy1));
        result.add(new PointF(x1 - dx1, y1 + dy1));
        result.add(new PointF(x2 - dx2, y2 + dy2));
        result.add(new PointF(x2 + dx2, y2 - dy2));

        // Repeating the first corner closes the outline, so the list always has five points.
        result.add(new PointF(x1 + dx1, y1 - dy1));

        return result;
    }
}
