/*
 * Plain mutable holder of a colour int and a type int, both 0 until set. The colour is stored
 * exactly as the caller passes it, with no check.
 */
package com.obtenor.draw.colorpicker.model;

/**
 * One swatch of a colour picker list. type 0 is a plain colour; the adapters give other types
 * their own look (the "more colours" and custom entries).
 */
public class ColorItem {

    private int color;

    private int type;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
