/*
 * A lasso eraser built from touch input. handleTouch should start with ACTION_DOWN and go on with
 * MOVE and UP events. Each call records a point, feeds the PathHelp smoother for the on-screen
 * dashed outline, and extends a raw path and a bounds path; the bounds path is closed on UP.
 * drawPreview paints the dashed lasso onto the panel canvas as it grows and refreshes only the
 * area it touched. eraseMaterials turns the closed bounds path into a Region, removes every panel
 * material that reports itself inside it, and returns those materials. The transform methods do
 * nothing, and rect() is empty.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.stream.SerializablePointF;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.XLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EraseMaterial extends Material {

    /**
     * Transient fields are skipped by Java serialization; displayPath is replaced with the
     * smoother's path on every touch.
     */
    private transient Path displayPath = new Path();
    private transient Path rawPath = new Path();
    private transient Path boundsPath = new Path();
    /**
     * Replaced with a fresh instance on every ACTION_DOWN.
     */
    private PathHelp pathHelper = new PathHelp(2.0f);

    /**
     * Points build up over every touch and are never cleared. Their count decides whether the
     * preview, draw and erase steps act at all.
     */
    private ArrayList<SerializablePointF> points = new ArrayList<>();

    /**
     * Static, so setPaintColor changes the outline color for every instance.
     */
    private static Paint strokePaint = new Paint();
    static {
        strokePaint.setColor(Color.rgb(64, 196, 255));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setSubpixelText(true);
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    private static DashPathEffect dashEffect;
    static {
        float width = strokePaint.getStrokeWidth();
        // The dash lengths come from the stroke width: with a width of 2 this gives 2 on, 6 off, 2
        // on, 6 off, with a phase of 1.
        DashPathEffect dashEffect = new DashPathEffect(new float[]{
                        width, width * 3, width, width * 3
        }, 1.0f);
        EraseMaterial.dashEffect = dashEffect;
    }

    public static void setPaintColor(int color){
        strokePaint.setColor(color);
    }

    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public void doTransform(TransformMatrix matrix) {

    }

    @Override
    public void undoTransform(TransformMatrix matrix) {

    }

    @Override
    public void transform(TransformMatrix matrix) {

    }

    public void handleTouch(float x, float y, int actionType){
        SerializablePointF point = new SerializablePointF(x, y);
        points.add(point);
        if(actionType == MotionEvent.ACTION_DOWN) {
            // A new smoother on each down event keeps a new lasso from joining the previous
            // stroke.
            pathHelper = new PathHelp(2.0f);
        }
        pathHelper.onTouch(x, y, actionType);
        displayPath = pathHelper.getPath();
        switch(actionType){
            case MotionEvent.ACTION_DOWN:
                rawPath.moveTo(x, y);
                boundsPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                rawPath.lineTo(x, y);
                boundsPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                rawPath.lineTo(x, y);
                boundsPath.lineTo(x, y);
                // Closing on release turns the outline into an enclosed shape for the region test.
                boundsPath.close();
                break;
        }
    }

    public void drawPreview(PanelManager manager, float x, float y){
        // Nothing is drawn before the first touch.
        if(points.size() < 1){
           return;
        }

        Rect rect = new Rect();
        // With a single point a dot is drawn and a square one stroke width out on each side is
        // refreshed: a dot at (10,10) with width 2 refreshes (8,8)-(12,12).
        if(points.size() == 1){
            manager.getCanvas().drawPoint(x, y, strokePaint);
            int width = (int)strokePaint.getStrokeWidth();
            rect.set((int)x - width, (int)y - width, (int)x + width, (int)y + width);
            manager.drawScreen(rect);
            return;
        }
        // A copy of the paint, so the dash effect never lands on the shared static paint.
        Paint paint = new Paint(strokePaint);
        paint.setPathEffect(dashEffect);
        Path path = new Path();
        pathHelper.addToPath(path);
        manager.getCanvas().drawPath(path, paint);

        // Only the rectangle that pointsToRect builds from the smoother's points, given 3, is
        // pushed to the screen.
        pathHelper.pointsToRect(rect, 3);
        manager.drawScreen(rect);
    }

    public List<Material> eraseMaterials(PanelManager manager){
        List<Material> removed = new ArrayList<>();
        RectF boundsf = new RectF();
        // Fewer than three points cannot enclose an area, so nothing is erased.
        if(points.size() < 3){
            return removed;
        }
        Region region = new Region();
        Path path = new Path(boundsPath);
        // The copy is closed again so the region stays closed even if no ACTION_UP has reached
        // handleTouch yet.
        path.close();
        path.computeBounds(boundsf, true);
        Rect bounds = new Rect();
        PanelUtils.rectFtoRect(boundsf, bounds, 0);
        XLog.error("bound " + bounds.toShortString());
        // Region.setPath needs a clip region; the path's own bounds serve as the clip so no part
        // of it is cut off.
        region.setPath(path, new Region(bounds));
        List<Material> materials = manager.getMaterials();
        // walk backwards so removing a material keeps the remaining indices valid
        for(int i = materials.size() - 1; i >= 0; i--){
            Material material = materials.get(i);
            // Every material is deselected, including those that are kept.
            material.setSelected(false);
            if(material.isInRegion(manager, region)){
                manager.removeMaterial(material);
                removed.add(material);
            }
        }
        return removed;
    }

    @Override
    public void draw(Canvas canvas, TransformMatrix matrix) {
        // A single point gives no outline to draw.
        if(points.size() <= 1){
            return;
        }
        Paint paint = new Paint(strokePaint);
        paint.setPathEffect(dashEffect);
        canvas.drawPath(displayPath, paint);
    }

    @Override
    public Rect rect() {
        // An empty rectangle, so the eraser occupies no area of its own.
        return new Rect(0, 0, 0, 0);
    }

    public EraseMaterial(){

    }

    public EraseMaterial(PanelManager manager){
        super(manager);
        // Held through a weak reference, so this material does not keep the manager from being
        // collected.
        mManager = new WeakReference<>(manager);
    }
}
