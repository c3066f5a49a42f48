/*
 * Draws a four-sided slanted shape inside the mapped drag rectangle. The rectangle goes through
 * the move, shape and view matrices. Erase rectangles go through only the shape and view matrices
 * and are clipped out first. A single closed path is then filled with fillColor when style is 0,
 * and always stroked with color.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;

public class TrapeziumPolygon extends Polygon {

    int size = 8;

    public TrapeziumPolygon() {
        new DashPathEffect(new float[]{size, 1.5f * size, size, 1.5f * size}, 1);
    }

    public TrapeziumPolygon(PanelManager panelManager) {
        super(panelManager);
        new DashPathEffect(new float[]{size, 1.5f * size, size, 1.5f * size}, 1);
        // Only this constructor assigns layer.
        this.layer = 11;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix renderTransformMatrix) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        boolean isSphere = false;
        if (Math.abs(Math.abs(startPoint.x - endPoint.x) - Math.abs(startPoint.y - endPoint.y)) < 10) {
            isSphere = true;
        }

        Matrix transformMatrix = new Matrix();
        Matrix matrix = new Matrix();

        //依次叠加移动矩阵、形状矩阵、视图矩阵
        transformMatrix.postConcat(mMoveMatrix);

        // Matrices are appended with postConcat, so a point is moved, then shape-scaled and
        // offset, then view-scaled and shifted by minus the view offset.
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

        transformMatrixInv.setTranslate(-renderTransformMatrix.offsetX, -renderTransformMatrix.offsetY);
        transformMatrixInv.preScale(renderTransformMatrix.scaleX, renderTransformMatrix.scaleY);
        // The erase matrix has no move step, so erase rectangles track shape scaling and the view
        // only.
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
                // Because clipping happens before drawing, both the fill and the outline skip
                // every enabled erase rectangle.
                canvas.clipRect(dstRect, Region.Op.DIFFERENCE);
            }
        }

        RectF rectF = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        // mapRect stores the bounds of the mapped corners, giving an ordered rectangle for any
        // drag direction.
        transformMatrix.mapRect(rectF);

        // Style 0 selects FILL_AND_STROKE for the fill pass; any other value skips the fill
        // entirely.
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        int dx1 = (int) rectF.width();
        int dy1 = (int) rectF.height();
        int mT = (int) rectF.top;
        int mB = (int) rectF.bottom;

        int mL = (int) rectF.left;
        int mR = (int) rectF.right;

        paint.setColor(fillColor);

        Path bigPath = new Path();
        // The top edge starts a quarter width in from the left and the bottom edge ends a quarter
        // width in from the right, so each spans three quarters. For a 200-wide rectangle at x=0,
        // the top runs from 50 to 200 and the bottom from 0 to 150.
        bigPath.moveTo(mL + dx1 / 4, mT);
        bigPath.lineTo(mR, mT);
        bigPath.lineTo(mR - dx1 / 4, mB);
        bigPath.lineTo(mL, mB);

        bigPath.close();
        if (style == 0) {
            canvas.drawPath(bigPath, paint);
        }
        paint.setColor(color);
        // The stroke pass switches to color and STROKE, so the outline is drawn over any fill.
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(bigPath, paint);

    }

    @Override
    public Rect getBoundingBox() {
        // Reports the same rectangle as getSelectionBounds.
        return getSelectionBounds();
    }


}
