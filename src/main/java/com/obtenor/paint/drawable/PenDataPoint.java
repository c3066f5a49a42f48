/*
 * Holds one stroke vertex with its derived rect and path; the coordinate constructors leave both
 * null until Pen.rebuild fills the rect or Pen.applyMatrix fills both.
 */
package com.obtenor.paint.drawable;

import android.graphics.Path;
import android.graphics.Rect;

/**
 * 笔的数据点信息
 */

public class PenDataPoint {

    /**
     * 点击位置
     */
    public float posX;
    public float posY;

    /**
     * 屏幕Rect
     */
    public Rect rect;

    /**
     * 屏幕Path
     */
    public Path path;

    public PenDataPoint() {
    }

    public PenDataPoint(float x, float y) {
        this.posX = x;
        this.posY = y;
        this.rect = null;
        this.path = null;
    }

    public PenDataPoint(Pen.PenPoint point) {
        this.posX = point.posX;
        this.posY = point.posY;
        this.rect = null;
        this.path = null;
    }

}
