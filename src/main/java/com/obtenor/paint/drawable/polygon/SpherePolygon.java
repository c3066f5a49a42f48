/*
 * Draws a sphere: the box from startPoint to endPoint is mapped through the move, shape and view
 * matrices and drawn as an oval, with an equator ellipse across its middle that is solid on the
 * lower half and dashed on the upper half. If the box is within 10 units of square, both sides
 * exceed 5 and a PanelManager is attached, the box becomes a true circle. A closed circle also
 * gets a dashed cross through its centre. Erase rectangles are clipped out of the canvas before
 * any drawing, so every stroke below skips them.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

public class SpherePolygon extends Polygon {

    int size = 8;
    /**
     * Dash pattern of 8 on and 12 off, repeated, with phase 1. It is used for the back half of the
     * equator and for the centre cross.
     */
    DashPathEffect dashEffect = new DashPathEffect(new float[]{size, 1.5f * size, size, 1.5f * size}, 1);


    public SpherePolygon() {
    }

    public SpherePolygon(PanelManager panelManager) {
        super(panelManager);
        // Only this constructor assigns layer; the no-argument one keeps the inherited value.
        this.layer = 8;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix renderTransformMatrix) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        // Width and height are measured in unmapped coordinates, so the square test and the snap
        // happen before any shape or view scaling is applied.
        int w = Math.abs(startPoint.x - endPoint.x);
        int h = Math.abs(startPoint.y - endPoint.y);

        //接近正方形时画成正球体
        if (Math.abs(w - h) < 10 && w > 5 && h > 5) {
            // Both sides shrink to the smaller one. With w=100 and h=95 the difference is 5, so
            // both become 95. With w=100 and h=89 the difference is 11, so the shape stays an
            // ellipse.
            if (w >= h) {
                w = h;
            }
            h = w;
        }

        Matrix transformMatrix = new Matrix();
        Matrix matrix = new Matrix();

        //依次叠加移动矩阵、形状矩阵、视图矩阵
        transformMatrix.postConcat(mMoveMatrix);

        // postConcat applies each new matrix after those already held. A point is first moved,
        // then scaled by the shape scale and shifted by its offset, then scaled by the view scale
        // and shifted by minus the view offset.
        matrix.reset();
        matrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        matrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        transformMatrix.postConcat(matrix);

        matrix.reset();
        matrix.setTranslate(-renderTransformMatrix.offsetX, -renderTransformMatrix.offsetY);
        matrix.preScale(renderTransformMatrix.scaleX, renderTransformMatrix.scaleY);
        transformMatrix.postConcat(matrix);

        Matrix transformMatrixInv = new Matrix();
        Matrix matrixInv = new Matrix();

        //擦除区域所用的形状矩阵、视图矩阵
        matrixInv.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        matrixInv.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);

        // matrixInv repeats the shape and view steps but leaves out mMoveMatrix, so erase
        // rectangles follow shape scaling and the view but not the move transform.
        transformMatrixInv.setTranslate(-renderTransformMatrix.offsetX, -renderTransformMatrix.offsetY);
        transformMatrixInv.preScale(renderTransformMatrix.scaleX, renderTransformMatrix.scaleY);
        matrixInv.postConcat(transformMatrixInv);

        RectF centerRect = new RectF();

        //擦除矩形
        for (ShapeMaterial.EraseRectAction eraseRectAction : eraseRectActions) {
            if (!eraseRectAction.enabled) continue;

            for (Rect rect : eraseRectAction.rects) {
                Rect srcRect = new Rect(rect);
                RectF rectF = PanelUtils.rect2RectF(srcRect); //未经shape缩放前的区域
                matrixInv.mapRect(rectF);
                Rect dstRect = PanelUtils.rectFtoRect(rectF, srcRect, 0); //擦除区域
                // DIFFERENCE removes each erase rectangle from the drawable area. Because this
                // runs before drawing, the oval, the cross and the equator are all cut by it.
                canvas.clipRect(dstRect, Region.Op.DIFFERENCE);
            }
        }


        RectF oscillateRect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        PanelManager panelManager = getPanelManager();

        // w equals h here either for an exact square or after the snap above. A PanelManager is
        // needed to supply the pen colour for the cross.
        if (w == h && w > 5 && h > 5 && panelManager != null) {
            int lColor = Utils.getLColor(panelManager.getPenColor());

            // The square is anchored at the smaller x and y of the two points, so dragging in any
            // direction gives the same top-left corner and side w.
            int l = startPoint.x >= endPoint.x ? endPoint.x : startPoint.x;
            int t = startPoint.y >= endPoint.y ? endPoint.y : startPoint.y;
            oscillateRect = new RectF(l, t, l + w, t + h);
            transformMatrix.mapRect(oscillateRect);

            //圆的边线
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(oscillateRect.left, oscillateRect.top, oscillateRect.right, oscillateRect.bottom, paint);

            if (fillColor != Color.TRANSPARENT) { //圆的填色
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(oscillateRect.left, oscillateRect.top, oscillateRect.right, oscillateRect.bottom, paint);
            }

            final float pointRadius = 2;
            //画经过圆心的虚线
            if (isClosed() && panelManager != null) {
                int startX, startY;
                int stopX, stopY;

                Paint linePaint = new Paint(paint);
                linePaint.setColor(lColor); // 虚线样式
                linePaint.setStrokeWidth(1);
                linePaint.setPathEffect(dashEffect);

                // The cross positions come from the rectangle mapped through transformMatrix, so
                // they follow the circle.
                startX = (int) oscillateRect.left;
                startY = (int) oscillateRect.top;

                int w1 = (int) oscillateRect.width();
                int h1 = (int) oscillateRect.height();

                //横线
                stopY = startY + h1 / 2;
                // Both cross lines pass through the mapped rectangle's centre and stop pointRadius
                // (2) short of each edge. For a 100-wide mapped square at x=10, the horizontal
                // line runs from 12 to 108 at half height.
                canvas.drawLine(startX + pointRadius, stopY, startX + w1 - pointRadius, stopY, linePaint);

                //竖线
                stopX = startX + w1 / 2;
                canvas.drawLine(stopX, startY + pointRadius, stopX, startY + h1 - pointRadius, linePaint);

            }
        } else {
            // Matrix.mapRect stores the bounds of the four mapped corners, so the oval lands
            // correctly whichever way the user dragged.
            transformMatrix.mapRect(oscillateRect);

            //圆的边线
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(oscillateRect.left, oscillateRect.top, oscillateRect.right, oscillateRect.bottom, paint);

            if (fillColor != Color.TRANSPARENT) { //圆的填色
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(oscillateRect.left, oscillateRect.top, oscillateRect.right, oscillateRect.bottom, paint);
            }
        }


        //diameter
        float diameterY = oscillateRect.top + oscillateRect.height() / 2; //diameter垂直坐标
        // The equator spans the full oval width and a third of its height. For an oval from y=0 to
        // y=120, diameterY is 60 and diameterH is 20, so the ellipse runs from y=40 to y=80.
        float diameterH = oscillateRect.height() / 6; //diameter高

        RectF diameterRect = new RectF(oscillateRect.left, diameterY - diameterH, oscillateRect.right, diameterY + diameterH); //diameter矩形

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // Android arc angles run clockwise from the positive x axis. Sweeping 0 to 180 draws the
        // lower half; 180 to 360 draws the upper half.
        canvas.drawArc(diameterRect, 0, 180, false, paint);

        // The dash is set only after the lower arc is drawn, so only the upper half is dashed.
        paint.setPathEffect(dashEffect);
        canvas.drawArc(diameterRect, 180, 180, false, paint);
    }

    @Override
    public Rect getBoundingBox() {
        // Reports the same rectangle as getSelectionBounds.
        return getSelectionBounds();
    }


}
