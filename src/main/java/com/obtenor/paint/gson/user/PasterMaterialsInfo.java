/*
 * Holds placement data for a set of materials: a start and count, a scale and x/y offset, a
 * rectangle kept as four ints, a resource path and a list of MaterialStorageInfo entries. Every
 * field starts with a non-null default, so a new instance already reports scale 1, zero offsets,
 * an empty rectangle and an empty list. The rectangle can be written whole or one edge at a time,
 * and getRect builds an android Rect from the four edges on every call.
 */
package com.obtenor.paint.gson.user;

import android.graphics.Rect;

import com.obtenor.paint.gson.MaterialStorageInfo;

import java.util.ArrayList;
import java.util.List;

public class PasterMaterialsInfo {
    /**
     * These are boxed Longs that default to 0, but setStart and setCount store whatever they are
     * given, including null.
     */
    private Long start = 0L;
    private Long count = 0L;
    private float scale = 1.0f;
    private float offsetX = 0f;
    private float offsetY = 0f;
    /**
     * The rectangle is kept as four plain ints, so the stored state contains no Rect object;
     * getRect and setRect convert between the two forms.
     */
    private int rectLeft = 0;
    private int rectTop = 0;
    private int rectRight = 0;
    private int rectBottom = 0;
    private String resPath = "";
    private List<MaterialStorageInfo> materials = new ArrayList<>();

    public Long getCount() {
        return count;
    }

    public List<MaterialStorageInfo> getMaterials() {
        return materials;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    /**
     * Returns a new Rect on each call, so changing that Rect never changes this object. For
     * example, edges 10, 20, 110, 70 give a Rect 100 wide and 50 high.
     */
    public Rect getRect() {
        return new Rect(rectLeft,rectTop,rectRight,rectBottom);
    }

    public int getRectBottom() {
        return rectBottom;
    }

    public int getRectLeft() {
        return rectLeft;
    }

    public int getRectRight() {
        return rectRight;
    }

    public int getRectTop() {
        return rectTop;
    }

    public String getResPath() {
        return resPath;
    }

    public float getScale() {
        return scale;
    }

    public Long getStart() {
        return start;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getMaterials.
     */
    public void setMaterials(List<MaterialStorageInfo> materials) {
        this.materials = materials;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setRect(int left, int top, int right, int bottom) {
        this.rectLeft = left;
        this.rectTop = top;
        this.rectRight = right;
        this.rectBottom = bottom;
    }

    /**
     * Copies the four edges out of r, so later changes to r have no effect here; r must be
     * non-null.
     */
    public void setRect(Rect r) {
        this.rectLeft = r.left;
        this.rectTop =  r.top;
        this.rectRight = r.right;
        this.rectBottom = r.bottom;
    }

    public void setRectBottom(int rectBottom) {
        this.rectBottom = rectBottom;
    }

    public void setRectLeft(int rectLeft) {
        this.rectLeft = rectLeft;
    }

    public void setRectRight(int rectRight) {
        this.rectRight = rectRight;
    }

    public void setRectTop(int rectTop) {
        this.rectTop = rectTop;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setStart(Long start) {
        this.start = start;
    }
}
