/*
 * Abstract base for drawable stroke objects on a page. Subclasses supply drawing at several
 * scales, bounds, hit and selection tests, matrix transforms and reading from a DataReader. The
 * base holds the pen settings, a visibility flag and index, page and count fields. It also gives
 * inert defaults: an empty event rect, no overlap, zero points, scale 1 and layer -1. restore and
 * validate both delegate to the abstract readFrom and isValid.
 */
package com.obtenor.paint.pen;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;

import java.io.IOException;
import java.util.List;

public abstract class DrawTool {

    //将Pen通过变换后绘制Canvas
    public abstract void draw(Canvas canvas, TransformMatrix matrix);

    // returns "" when valid, null otherwise
    public String validate(OutputSink db) throws IOException {
        if (isValid(db)) {
            return "";
        }
        return null;
    }
    public void release() {}

    public int getLayer() {
        return -1;
    }
    /**
     * Writes straight into the held PenInfo. After setPenInfo, that object may also be held by the
     * caller, who would see the change.
     */
    public void setAlpha(int alpha) {
        penInfo.setAlpha(alpha);
    }

    protected PenInfo penInfo = new PenInfo();


    public PenInfo getPenInfo() {
        // Returns a copy, so a caller editing the result does not change this tool's pen settings.
        PenInfo pi = new PenInfo();
        pi.set(penInfo);
        return pi;
    }

    public abstract void setPenType(PanelManager.PenType penType);

    public Rect getEventRect(PanelManager panelManager, MotionEvent event, int pointerId) {
        return new Rect();
    }

    public abstract boolean readFrom(DataReader reader) throws IOException;

    public boolean overlaps(Region rgn) {
        return false;
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }
    public boolean isVisible(){
        return visible;
    }

    public abstract PointF getPoint(int index);

    public int getPointCount() {
        return 0;
    }

    public abstract void updateBounds(Rect bounds);

    public int index = 0;
    /**
     * The base does nothing here, and assigning index directly does not call this hook.
     */
    public void onIndexChanged(int index){
    }

    public abstract boolean hitTest(float x, float y, float r, float scale);

    public boolean touchesRect(Rect rect) {
        return false;
    }

    public abstract boolean fillRegion(PanelManager pem, Region rgn);

    public float getScale() {
        return 1f;
    }

    public abstract Rect drawAt(Canvas canvas, float i, float j, float scale, boolean selectedOnly);

    public abstract Rect drawScaled(Canvas canvas, float i, float j, float scaleX, float scaleY, boolean selectedOnly);

    public abstract Rect drawPreview(Canvas canvas, float rectWidth, float rectHeight, float scaleX, float scaleY, boolean selectedOnly);

    public abstract boolean isValid(OutputSink db) throws IOException;

    public abstract Rect getBounds();


    public abstract void transform(Matrix matrix);

    public abstract boolean collectSelected(Rect clipRect, Rect selectedRect, List<Pen> selected, List<Action> ums);

    private boolean visible = true;

    public int pageIndex = 0;

    public int count = 0;

    /**
     * The material info is not used by the base, so restoring is exactly readFrom unless a
     * subclass overrides this.
     */
    public boolean restore(DataReader rstr, MaterialStorageInfoShort msis) throws IOException {

        return readFrom(rstr);
    }

    /**
     * Copies the values into the existing PenInfo, so the argument stays independent of this tool.
     */
    public void applyPenInfo(PenInfo penInfo) {
        this.penInfo.set(penInfo);
    }

    /**
     * Stores the reference itself, unlike applyPenInfo, so later changes to the argument show up
     * in this tool.
     */
    public void setPenInfo(PenInfo penInfo) {
        this.penInfo = penInfo;
    }
}
