/*
 * Android PointF marked Serializable, with a constructor that sets both coordinates directly.
 */
package com.obtenor.paint.stream;

import android.graphics.PointF;

import java.io.Serializable;

public class SerializablePointF extends PointF implements Serializable {
    public SerializablePointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
