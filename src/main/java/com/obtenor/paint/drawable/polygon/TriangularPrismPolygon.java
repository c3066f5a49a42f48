/*
 * Draws a prism with a triangular top face inside the mapped drag rectangle: a five-sided outline,
 * solid edges for the top face and the front, and a dashed hidden bottom edge. The drag rectangle
 * goes through the move, shape and view matrices. Erase rectangles go through only the shape and
 * view matrices and are clipped out before drawing. Style 0 fills the outline with fillColor
 * before the strokes, which always use color.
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

public class TriangularPrismPolygon extends Polygon {

    int size = 8;
    /**
     * Dash pattern of 8 on and 12 off, used only for the hidden bottom edge.
     */
    DashPathEffect dashEffect = new DashPathEffect(new float[]{size, 1.5f * size, size, 1.5f * size}, 1);

    public TriangularPrismPolygon() {
    }

    public TriangularPrismPolygon(PanelManager panelManager) {
        super(panelManager);
        // Only this constructor assigns layer.
        this.layer = 15;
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

        // Each matrix is appended after the move matrix: the shape step scales and then adds its
        // offset, and the view step scales and then subtracts its offset.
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
        // Erase rectangles skip the move matrix, so they stay fixed while the shape is moved.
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
                // Clipping before drawing removes each enabled erase rectangle from the fill, the
                // outline and every edge.
                canvas.clipRect(dstRect, Region.Op.DIFFERENCE);
            }
        }

        RectF rectF = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        // mapRect stores the bounds of the mapped corners, so the rectangle is ordered for any
        // drag direction.
        transformMatrix.mapRect(rectF);

        paint.setColor(color);
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        int dy1 = (int) rectF.height();

        paint.setColor(fillColor);
        int dCX = (int) (rectF.width() / 4 * 1.0f) / 2;

        int mT = (int) rectF.top;
        int mB = (int) rectF.bottom;
        int mL = (int) rectF.left;
        int mR = (int) rectF.right;

        // The front vertex sits two thirds of the way across. dCY, a quarter of the height, sets
        // both the top face's front point and the height of the side corners. For a 300x200
        // rectangle at the origin: toX 200, dCY 50, toY 50 and rBY 150.
        int toX = (int) (rectF.left + rectF.width() / 3 * 2);
        int dCY = (int) (rectF.height() / 4);
        int toY = (int) (rectF.top + dCY);
        int rBY = (int) (rectF.bottom - dCY);

        Path path = new Path();
        // The outline runs along the full top edge, down the right side to rBY, in to the front
        // bottom point (toX, bottom), and up to the left corner at rBY before closing.
        path.moveTo((int) rectF.left, mT);
        path.lineTo(mR, mT);
        path.lineTo(mR, rBY);
        path.lineTo(toX, mB);
        path.lineTo(mL, rBY);

        path.close();
        // The fill pass comes first, so the outline and edges stroked next in color sit on top.
        if (style == 0) {
            canvas.drawPath(path, paint);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        //顶面的两条边
        canvas.drawLine(mL, mT, toX, toY, paint);
        canvas.drawLine(toX, toY, mR, mT, paint);
        //前侧竖棱
        canvas.drawLine(toX, toY, toX, mB, paint);

        //被遮挡的底边用虚线
        paint.setPathEffect(dashEffect);
        // The dash is set last so that only this edge, joining the two side corners at rBY, is
        // dashed.
        canvas.drawLine(mL, rBY, mR, rBY, paint);
    }

    @Override
    public Rect getBoundingBox() {
        // Reports the same rectangle as getSelectionBounds.
        return getSelectionBounds();
    }


}
