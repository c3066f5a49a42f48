/*
 * Plain holder for a shape's type, line spacing, line color and background color, with one getter
 * and one setter per field. No value is checked, and every field starts at 0.
 */
package com.obtenor.board.views.modle;

public class ShapeItem {
  private int type;
  private int lineSpacing;
  private int linecolor;
  private int bgcolor;

  public int getBgColor() {
    return this.bgcolor;
  }

  public int getLineColor() {
    return this.linecolor;
  }

  public int getLineSpacing() {
    return this.lineSpacing;
  }

  public int getType() {
    return this.type;
  }

  public void setBgColor(int color) {
    this.bgcolor = color;
  }

  public void setLineColor(int color) {
    this.linecolor = color;
  }

  public void setLineSpacing(int spacing) {
    this.lineSpacing = spacing;
  }

  public void setType(int type) {
    this.type = type;
  }
}
