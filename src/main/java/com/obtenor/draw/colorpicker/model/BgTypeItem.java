/*
 * Holds one note background's settings: background and line colors, line spacing and count, and a
 * line type, each keeping its default until its setter is called.
 */
package com.obtenor.draw.colorpicker.model;

public class BgTypeItem {


    /**
     * ARGB ints whose top byte is alpha, so both defaults are fully opaque.
     */
    private int bgcolor = 0xffaaaaaa;//背景颜色 default gray
    private int linecolor = 0xFFFFFFFF;//线条颜色 default white

    private int lineSpacing = 2;//线条间距
    private int lineNumber = 35;//线条数量

    private int type = 1;// 线条类型




    public int getBgColor() {
        return bgcolor;
    }

    public void setBgColor(int color) {
        this.bgcolor = color;
    }

    public int getLineColor() {
        return linecolor;
    }

    public void setLineColor(int linecolor) {
        this.linecolor = linecolor;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }



}
