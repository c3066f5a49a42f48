/*
 * Keeps separate color and width settings for three pen kinds (steel pen, brush and nitewriter),
 * along with the selected kind. Plain getters and setters reach one pen directly. getCurrenColor,
 * getCurrenWidth and their setters route to whichever pen mPenType selects, and cache the value in
 * mCurrenColor or mCurrenWidth. Switching type leaves each pen's own settings intact, so callers
 * should set the type before reading or writing the current values.
 */
package com.obtenor.draw.views.modle;

import com.obtenor.paint.PanelManager;

public class PenInfo {
    /**
     * The selected type decides which color/width pair the current accessors use. Changing it
     * copies nothing between pens.
     */
    private PanelManager.PenType mPenType = PanelManager.PenType.TYPE_STEEL_PEN;

    private int mPenColor = 0xFFFFFFFF;
    private float mPenWidth = 6.0f;

    private int mBrushPenColor = 0xFFFF9900;
    private float mBrushPenWidth = 6.0f;

    private int mNitewriterPenColor = 0xFF00B050;
    private float mNitewriterPenWidth = 6.0f;

    /**
     * Holds the last value resolved or set. It is returned unchanged when mPenType matches none of
     * the three branches, so it stays 0 until a current accessor first runs.
     */
    private int mCurrenColor;
    private float mCurrenWidth;

    public int getBrushPenColor() {
        return mBrushPenColor;
    }

    public float getBrushPenWidth() {
        return mBrushPenWidth;
    }

    /**
     * Reads the active pen's color and refreshes the cache. For example, with TYPE_BRUSH selected
     * and no setter called, this returns 0xFFFF9900; after setPenType(TYPE_STEEL_PEN) it returns
     * mPenColor instead.
     */
    public int getCurrenColor() {
        if (mPenType == PanelManager.PenType.TYPE_STEEL_PEN) {
            mCurrenColor = getPenColor();
        } else if (mPenType == PanelManager.PenType.TYPE_BRUSH) {
            mCurrenColor = getBrushPenColor();
        } else if (mPenType == PanelManager.PenType.TYPE_NITE_WRITER) {
            mCurrenColor = getNitewriterPenColor();
        }
        return mCurrenColor;
    }

    public float getCurrenWidth() {
        if (mPenType == PanelManager.PenType.TYPE_STEEL_PEN) {
            mCurrenWidth = getPenWidth();
        } else if (mPenType == PanelManager.PenType.TYPE_BRUSH) {
            mCurrenWidth = getBrushPenWidth();
        } else if (mPenType == PanelManager.PenType.TYPE_NITE_WRITER) {
            mCurrenWidth = getNitewriterPenWidth();
        }
        return mCurrenWidth;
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

    public PanelManager.PenType getPenType() {
        return mPenType;
    }

    public float getPenWidth() {
        return mPenWidth;
    }

    public void setBrushPenColor(int brushPenColor) {
        mBrushPenColor = brushPenColor;
    }

    public void setBrushPenWidth(float brushPenWidth) {
        mBrushPenWidth = brushPenWidth;
    }

    /**
     * Writes the cache first, then forwards the value to the active pen's setter. With TYPE_BRUSH
     * selected, setCurrenColor(c) stores c in mBrushPenColor and leaves mPenColor untouched. With
     * an unmatched type, only the cache changes.
     */
    public void setCurrenColor(int currenColor) {
        mCurrenColor = currenColor;
        if (mPenType == PanelManager.PenType.TYPE_STEEL_PEN) {
            setPenColor(mCurrenColor);
        } else if (mPenType == PanelManager.PenType.TYPE_BRUSH) {
            setBrushPenColor(mCurrenColor);
        } else if (mPenType == PanelManager.PenType.TYPE_NITE_WRITER) {
            setNitewriterPenColor(mCurrenColor);
        }
    }

    /**
     * Follows the same order as setCurrenColor, updating only the width of the currently selected
     * pen.
     */
    public void setCurrenWidth(float currenWidth) {
        mCurrenWidth = currenWidth;
        if (mPenType == PanelManager.PenType.TYPE_STEEL_PEN) {
            setPenWidth(mCurrenWidth);
        } else if (mPenType == PanelManager.PenType.TYPE_BRUSH) {
            setBrushPenWidth(mCurrenWidth);
        } else if (mPenType == PanelManager.PenType.TYPE_NITE_WRITER) {
            setNitewriterPenWidth(mCurrenWidth);
        }
    }

    public void setNitewriterPenColor(int nitewriterPenColor) {
        mNitewriterPenColor = nitewriterPenColor;
    }

    public void setNitewriterPenWidth(float nitewriterPenWidth) {
        mNitewriterPenWidth = nitewriterPenWidth;
    }

    public void setPenColor(int penColor) {
        mPenColor = penColor;
    }

    /**
     * Accepts any value, null included. A type outside the three checked ones makes the current
     * getters return their cached values.
     */
    public void setPenType(PanelManager.PenType penType) {
        mPenType = penType;
    }

    public void setPenWidth(float penWidth) {
        mPenWidth = penWidth;
    }
}
