/*
 * Android Matrix marked Serializable, adding no fields or behaviour.
 */
package com.obtenor.paint.stream;

import android.graphics.Matrix;

import java.io.Serializable;

public class SerializableMatrix extends Matrix implements Serializable {
}
