/*
 * A pen material that hands its drawing, geometry, hit tests and storage to a DrawTool renderer.
 * The renderer is built as a FunStroke when the pen is created with pen info or read back from a
 * stream. The pen getters are mapped onto renderer fields: color to the layer, width to the scale,
 * id to pageIndex. The transform methods combine matrix() with the TransformMatrix scale and
 * offset and pass the result to the renderer. Reading has two paths: readContentV2 restores
 * through the renderer when the file info marks a FunPen, and otherwise falls back to readObject.
 * Most methods use renderer without a null check, so it must be built before they run.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.gson.material.FunPenInfo;
import com.obtenor.paint.pen.DrawTool;
import com.obtenor.paint.pen.FunStroke;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FunPen extends Pen {

    private DrawTool renderer;

    /**
     * Built lazily as a template; getSharedPaint returns a copy so callers cannot change the
     * template.
     */
    private static Paint sharedPaint;

    public FunPen(){
    }

    public static Paint getSharedPaint() {
        if(sharedPaint == null) {
            sharedPaint = new Paint();
            FunPenAction.applyPenPaint(sharedPaint);
        }
        return new Paint(sharedPaint);
    }

    public DrawTool getRenderer(){
        return renderer;
    }

    public void setRenderer(DrawTool renderer) {
        this.renderer = renderer;
    }

    public Rect drawBrush(Canvas canvas, float x, float y, float size, boolean isLast){
        return renderer.drawAt(canvas, x, y, size, isLast);
    }

    public Rect drawSegmentStart(Canvas canvas, float pre_x, float pre_y, float x, float y,
                                boolean rebuildRegion) {
        return renderer.drawScaled(canvas, pre_x, pre_y, x, y, rebuildRegion);
    }

    public Rect drawSegmentEnd(Canvas canvas, float pre_x, float pre_y, float x, float y,
                               boolean rebuildRegion) {
        return renderer.drawPreview(canvas, pre_x, pre_y, x, y, rebuildRegion);
    }

    public FunPen(PanelManager manager){
        super(manager);
    }

    public FunPen(PanelManager manager, PenInfo penInfo, ArrayList<Action> actions){
        super(manager);
        mManager = new WeakReference<>(manager);
        this.actions = actions;
        this.info.set(penInfo);
        // The renderer is built before setId because setId writes into it and ignores the id while
        // renderer is null.
        renderer = new FunStroke(manager.getContext(), manager, info);
        setId(Material.generateId(manager));
    }

    public PenInfo getPenInfo() {
        return info;
    }

    public void updateBounds(Rect r) {
        getRenderer().updateBounds(r);
    }

    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public void applyMatrix(Matrix matrix) {
        renderer.transform(matrix);
    }

    @Override
    public void doTransform(TransformMatrix matrix) {
        // Scale is applied before translate: with scale 2 and offset (5,0), the point (10,10)
        // becomes (20,20) and then (25,20), after whatever matrix() already does.
        Matrix smatrix = matrix();
        smatrix.postScale(matrix.scaleX, matrix.scaleY);
        smatrix.postTranslate(matrix.offsetX, matrix.offsetY);
        applyMatrix(smatrix);
    }

    @Override
    public void undoTransform(TransformMatrix matrix) {
        // Undoes doTransform in reverse order: (25,20) is translated to (20,20) and then scaled to
        // (10,10).
        Matrix smatrix = matrix();
        smatrix.postTranslate(-matrix.offsetX, -matrix.offsetY);
        smatrix.postScale(1.0f / matrix.scaleX, 1.0f / matrix.scaleY);
        applyMatrix(smatrix);
    }

    @Override
    public void transform(TransformMatrix matrix) {
        Matrix smatrix = new Matrix();
        // Copying first means the scale and offset are applied to a new Matrix object, not to the
        // one matrix() returned.
        smatrix.set(matrix());
        smatrix.postScale(matrix.scaleX, matrix.scaleY);
        smatrix.postTranslate(matrix.offsetX, matrix.offsetY);
        applyMatrix(smatrix);
    }

    @Override
    public void free() {
        // With no renderer there is nothing to release.
        if(renderer != null){
            renderer.release();
        }
    }

    @Override
    public Rect rect() {
        return getRenderer().getBounds();
    }

    @Override
    public void draw(Canvas canvas, TransformMatrix matrix) {
        renderer.draw(canvas, matrix);
    }

    @Override
    public void rebuild(boolean isPreview) {

    }

    @Override
    public void setExtraInt1(int value) {
        // Both extra ints go straight into renderer fields, index here and count below.
        renderer.index = value;
    }

    @Override
    public void setExtraInt2(int value) {
        renderer.count = value;
    }

    @Override
    public void setColor(int newValue) {
        // A color change reaches the renderer as an index change.
        renderer.onIndexChanged(newValue);
    }

    @Override
    public float getWidth() {
        return getRenderer().getScale();
    }

    @Override
    public int getColor() {
        return renderer.getLayer();
    }

    @Override
    public void setId(int id) {
        // getId below reads the same field without a null check.
        if(renderer != null){
            renderer.pageIndex = id;
        }
    }

    @Override
    public int getId() {

        return renderer.pageIndex;
    }

    @Override
    public boolean splitByRegion(Rect rect, Rect screen, List<Pen> pens) {

        // The pen's action list is passed along with the region and the output list.
        return renderer.collectSelected(rect, screen, pens, actions);
    }


    @Override
    public boolean intersect(Rect screen) {
        // A bounds overlap test against rect(), which is the renderer's bounds.
        return PanelUtils.isRectImpact(screen, rect());
    }


    @Override
    public boolean containsRect(Rect rect) {

        return getRenderer().touchesRect(rect);
    }

    @Override
    public boolean intersectRegion(Region region) {
        return renderer.overlaps(region);
    }

    @Override
    public boolean isInRegion(PanelManager vd, Region region){
        return renderer.fillRegion(vd, region);
    }

    @Override
    public boolean isCross(float x1, float y1, float x2, float y2) {
        return renderer.hitTest(x1, y1, x2, y2);
    }

    @Override
    public int getPointCount() {
        return getRenderer().getPointCount();
    }

    @Override
    public PointF getPoint(int pos) {
        return renderer.getPoint(pos);
    }

    @Override
    public String writeContent(OutputSink output) throws IOException {
        return renderer.validate(output);
    }

    @Override
    public boolean readContentV2(DataReader reader, MaterialStorageInfoShort fileInfo) throws IOException {
        // The native restore runs when the info string is "1" or parses as FunPenInfo; instanceof
        // is false for a null result, and that case falls back to readObject.
        if("1".equals(fileInfo.getI()) || Utils.stringToGson(fileInfo.getI(), FunPenInfo.class) instanceof FunPenInfo) {
            PanelManager manager = getPanelManager();
            if (manager == null) {
                // A renderer needs the manager's context, so without a manager this reports
                // success and reads nothing.
                return true;
            }
            renderer = new FunStroke(manager.getContext(), manager, info);
            // Visibility follows isImmediate() only while the data is restored, and is set to true
            // afterwards whatever the restore returns.
            renderer.setVisible(isImmediate());
            boolean result = renderer.restore(reader, fileInfo);
            renderer.setVisible(true);
            return result;
        }
        return readObject(reader);
    }

    @Override
    public boolean writeObject(OutputSink output) throws IOException {
        // Writes a marker int, then id, color and width, then the renderer's data; readObject
        // reads them back in this order and treats every marker except the version-0 one as a
        // later version.
        output.write(Utils.intToByteArray(20190507));
        output.write(Utils.intToByteArray(getId()));
        output.write(Utils.intToByteArray(getColor()));
        output.write(Utils.floatToByte(getWidth()));
        renderer.isValid(output);

        return true;
    }

    @Override
    public boolean readObject(DataReader input) throws IOException {
        PanelManager manager = getPanelManager();
        if (manager == null) {
            // Without a manager no renderer can be built, so this fails before reading anything.
            return false;
        }

        FunStroke stroke = null;
        byte[] content = new byte[4];
        input.read(content);
        int version = Utils.byteArrayToInt(content);
        // the 20180720 marker stands for version 0
        if(20180720 == version){
            version = 0;
        }
        int pageIndex = Utils.readInputStreamInt(input, content);

        int color = Utils.readInputStreamInt(input, content);
        float width = Utils.readInputStreamFloat(input, content);

        // Color and width go into info before the FunStroke is built so the renderer starts with
        // them.
        info.setColor(color);
        info.setWidth(width);
        renderer = new FunStroke(manager.getContext(), manager, info);
        // After the renderer exists, since setId writes into it.
        setId(pageIndex);
        // Only version-0 streams set stroke mode 0.
        if(version == 0) {
            stroke = (FunStroke) renderer;
            stroke.setMode(0);
        }
        renderer.setVisible(this.isImmediate());
        renderer.readFrom(input);
        renderer.setVisible(true);
        return true;
    }
}
