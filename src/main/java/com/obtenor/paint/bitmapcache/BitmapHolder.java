/*
 * Pairs a bitmap with the transform state it was drawn under; the bitmap starts null and the state
 * starts as a new TransformMatrix.
 */
package com.obtenor.paint.bitmapcache;

import android.graphics.Bitmap;

import com.obtenor.paint.TransformMatrix;

public class BitmapHolder {
    public BitmapHolder(){
    }
    public Bitmap bitmap;
    public TransformMatrix pageState = new TransformMatrix();
}
