/*
 * Holds a shape's type, line color, background color and line spacing as plain ints with unchecked
 * getters and setters. Each field stays 0 until set.
 */
package com.obtenor.draw.views.modle;

public class ShapeItem {
    private int type;

    private int linecolor;
    private int bgcolor;

    private int lineSpacing;

    public int getBgColor() {
        return bgcolor;
    }

    public int getLineColor() {
        return linecolor;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getType() {
        return type;
    }

    public void setBgColor(int bgcolor) {
        this.bgcolor = bgcolor;
    }

    public void setLineColor(int linecolor) {
        this.linecolor = linecolor;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setType(int type) {
        this.type = type;
    }
}
