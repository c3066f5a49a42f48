/*
 * Holds a color and a width for each of three pen types plus a selected type; the "current"
 * getters and setters route to the pair belonging to the selected type. mCurrenColor and
 * mCurrenWidth cache the last value read or written. For a type that matches none of the three
 * branches, the getters return that cache and the setters update only the cache. The type should
 * therefore be set before current values are read or written.
 */
package com.obtenor.board.views.modle;

import android.graphics.Color;

import com.obtenor.paint.PanelManager.PenType;

public class PenInfo {
  private PenType mPenType = PenType.TYPE_STEEL_PEN;
  private int mPenColor = 0xFFFFFFFF;
  private float mPenWidth = 6.0f;
  private int mBrushPenColor = Color.rgb(0xff, 0x99, 0x0);
  private float mBrushPenWidth = 6.0f;
  private int mNitewriterPenColor = Color.rgb(0, 0xb0, 0x50);
  private float mNitewriterPenWidth = 6.0f;

  /**
   * Both start at 0 and change only through the getCurren and setCurren methods.
   */
  private int mCurrenColor;
  private float mCurrenWidth;

  /**
   * E.g. with TYPE_BRUSH this caches and returns mBrushPenColor; for an unmatched type it returns
   * the last cached color, initially 0.
   */
  public int getCurrenColor() {
    if (mPenType == PenType.TYPE_STEEL_PEN) {
      mCurrenColor = getPenColor();
    } else if (mPenType == PenType.TYPE_BRUSH) {
      mCurrenColor = getBrushPenColor();
    } else if (mPenType == PenType.TYPE_NITE_WRITER) {
      mCurrenColor = getNitewriterPenColor();
    }
    return mCurrenColor;
  }

  public float getCurrenWidth() {
    if (mPenType == PenType.TYPE_STEEL_PEN) {
      mCurrenWidth = getPenWidth();
    } else if (mPenType == PenType.TYPE_BRUSH) {
      mCurrenWidth = getBrushPenWidth();
    } else if (mPenType == PenType.TYPE_NITE_WRITER) {
      mCurrenWidth = getNitewriterPenWidth();
    }
    return mCurrenWidth;
  }

  public int getBrushPenColor() {
    return mBrushPenColor;
  }

  public float getBrushPenWidth() {
    return mBrushPenWidth;
  }

  public int getNitewriterPenColor() {
    return mNitewriterPenColor;
  }

  public float getNitewriterPenWidth() {
    return mNitewriterPenWidth;
  }

  public int getPenColor() {
    return mPenColor;
  }

  public PenType getPenType() {
    return mPenType;
  }

  public float getPenWidth() {
    return mPenWidth;
  }

  public void setBrushPenColor(int brushColor) {
    mBrushPenColor = brushColor;
  }

  public void setBrushPenWidth(float brushWidth) {
    mBrushPenWidth = brushWidth;
  }

  /**
   * Writes both the cache and the selected type's own color; switching type afterwards leaves the
   * other types' colors untouched.
   */
  public void setCurrenColor(int currenColor) {
    mCurrenColor = currenColor;
    if (mPenType == PenType.TYPE_STEEL_PEN) {
      setPenColor(currenColor);
    } else if (mPenType == PenType.TYPE_BRUSH) {
      setBrushPenColor(currenColor);
    } else if (mPenType == PenType.TYPE_NITE_WRITER) {
      setNitewriterPenColor(currenColor);
    }
  }

  /**
   * Same routing as setCurrenColor: the width goes to the cache and to the selected type's width
   * field.
   */
  public void setCurrenWidth(float currenWidth) {
    mCurrenWidth = currenWidth;
    if (mPenType == PenType.TYPE_STEEL_PEN) {
      setPenWidth(currenWidth);
    } else if (mPenType == PenType.TYPE_BRUSH) {
      setBrushPenWidth(currenWidth);
    } else if (mPenType == PenType.TYPE_NITE_WRITER) {
      setNitewriterPenWidth(currenWidth);
    }
  }

  public void setNitewriterPenColor(int writeColor) {
    mNitewriterPenColor = writeColor;
  }

  public void setNitewriterPenWidth(float writeWidth) {
    mNitewriterPenWidth = writeWidth;
  }

  public void setPenColor(int penColor) {
    mPenColor = penColor;
  }

  /**
   * Leaves the cached values as they are; the next getCurren call replaces them with the new
   * type's stored pair.
   */
  public void setPenType(PenType penType) {
    mPenType = penType;
  }

  public void setPenWidth(float penWidth) {
    mPenWidth = penWidth;
  }
}
