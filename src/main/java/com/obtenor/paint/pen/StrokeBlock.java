/*
 * Holds bounds, a tool and an index. The constructor keeps the bounds but not the path.
 */
package com.obtenor.paint.pen;

import android.graphics.Path;
import android.graphics.Rect;

public class StrokeBlock {

    public StrokeBlock(Path path, Rect bounds) {
        this.bounds = bounds;
    }

    public int index = 0;
    public DrawTool tool;
    public Rect bounds;
}
