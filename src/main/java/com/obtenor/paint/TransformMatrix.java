/*
 * Holds a 2D view transform as two offsets, two scale factors and an angle, with copying, three
 * strengths of comparison, and stream writing and reading. writeTo and readObject share one
 * layout: an int marker, then offsetX, offsetY, scaleX, scaleY and angle as floats.
 */
package com.obtenor.paint;

import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.io.Serializable;

public class TransformMatrix  implements Serializable, PageStateHolder {

    /**
     * The defaults, also restored by reset, are no offset, scale 1 and angle 0.
     */
    public float offsetX = 0;
    public float offsetY = 0;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float angle = 0;

    public TransformMatrix() {
    }

    @Override
    public TransformMatrix clone() {
        TransformMatrix shape = new TransformMatrix();
        shape.offsetX = offsetX;
        shape.offsetY = offsetY;
        shape.scaleX = scaleX;
        shape.scaleY = scaleY;
        shape.angle = angle;
        return shape;
    }

    public boolean isEqualTo(TransformMatrix matrix) {
        // Uses Utils.isFloatEqual on each field instead of the exact == of equals.
        return Utils.isFloatEqual(offsetX, matrix.offsetX) &&
                Utils.isFloatEqual(offsetY, matrix.offsetY) &&
                Utils.isFloatEqual(scaleX, matrix.scaleX) &&
                Utils.isFloatEqual(scaleY, matrix.scaleY) &&
                Utils.isFloatEqual(angle, matrix.angle);
    }

    public boolean isNearlyEqualTo(TransformMatrix matrix) {
        // Tolerance is 5 for the offsets and 0.01 for the scales and angle; e.g. offsets 100 and
        // 104, with equal scale and angle, count as nearly equal.
        return Utils.isNearFloatEqual(offsetX, matrix.offsetX, 5) &&
                Utils.isNearFloatEqual(offsetY, matrix.offsetY, 5) &&
                Utils.isNearFloatEqual(scaleX, matrix.scaleX, 0.01f) &&
                Utils.isNearFloatEqual(scaleY, matrix.scaleY, 0.01f) &&
                Utils.isNearFloatEqual(angle, matrix.angle, 0.01f);
    }

    public void reset() {
        offsetX = 0;
        offsetY = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        angle = 0;
    }

    @Override
    public boolean equals(Object another) {
        if (another instanceof TransformMatrix) {
            TransformMatrix oth = (TransformMatrix) another;
            // Exact float comparison: any rounding difference makes this false, a NaN field never
            // matches, and 0 equals -0.
            return this.offsetX == oth.offsetX &&
                    this.offsetY == oth.offsetY &&
                    this.scaleX == oth.scaleX &&
                    this.scaleY == oth.scaleY &&
                    this.angle == oth.angle;
        }
        return false;
    }

    public void copyFrom(TransformMatrix matrix) {
        offsetX = matrix.offsetX;
        offsetY = matrix.offsetY;
        scaleX = matrix.scaleX;
        scaleY = matrix.scaleY;
        angle = matrix.angle;
    }

    public boolean writeTo(OutputSink os) throws IOException {
        // The marker is written first so readObject can skip it before reading the five floats.
        os.write(Utils.intToByteArray(20181215));

        os.write(Utils.floatToByte(offsetX));
        os.write(Utils.floatToByte(offsetY));
        os.write(Utils.floatToByte(scaleX));
        os.write(Utils.floatToByte(scaleY));
        os.write(Utils.floatToByte(angle));
        return true;
    }

    public void onUpdate() {
    }

    @Override
    public boolean readObject(DataReader is) throws IOException {
        byte[] buffer = new byte[4];
        // The leading marker is read and not compared.
        Utils.readInputStreamInt(is, buffer);

        offsetX = Utils.readInputStreamFloat(is, buffer);
        offsetY = Utils.readInputStreamFloat(is, buffer);
        scaleX  = Utils.readInputStreamFloat(is, buffer);
        scaleY  = Utils.readInputStreamFloat(is, buffer);
        angle   = Utils.readInputStreamFloat(is, buffer);

        // keep the scale from getting too small.
        if (scaleX < 0.3) {
            scaleX = 0.3f;
        }
        if (scaleY < 0.3) {
            scaleY = 0.3f;
        }

        return true;
    }

    @Override
    public String toString() {
        // Rounds each field to two decimals in the text.
        return String.format(
                "offset:%.2f, %.2f; scaleX:%.2f, scaleY:%.2f, angle:%.2f",
                offsetX, offsetY, scaleX, scaleY, angle);
    }

    /**
     * copy constructor.
     */
    public TransformMatrix(TransformMatrix source) {
        // Copies all five fields, as clone does.
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        scaleX = source.scaleX;
        scaleY = source.scaleY;
        angle = source.angle;
    }
}
