/*
 * Draws a solid inside the mapped drag rectangle: a six-sided outline, three solid edges and three
 * dashed edges, all placed with a depth offset taken from the rectangle's shorter side. The drag
 * rectangle goes through the move, shape and view matrices. Erase rectangles go through only the
 * shape and view matrices and are clipped out first. With style 0 the outline is filled with
 * fillColor before the strokes, which always use color.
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

public class SquareFrustumPolygon extends Polygon {

    int size = 8;
    DashPathEffect dashEffect = new DashPathEffect(new float[]{size, 1.5f * size, size, 1.5f * size}, 1);

    public SquareFrustumPolygon() {
    }

    public SquareFrustumPolygon(PanelManager panelManager) {
        super(panelManager);
        // Only this constructor assigns layer.
        this.layer = 14;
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

        // The shape matrix scales first and then adds the offset; the view matrix scales and then
        // subtracts its offset. Each is appended after the move matrix in that order.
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
        // The erase matrix leaves out mMoveMatrix, so erase rectangles ignore the move transform.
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
                // Clipping before drawing means every path and line below skips the erase
                // rectangles.
                canvas.clipRect(dstRect, Region.Op.DIFFERENCE);
            }
        }

        RectF rectF = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        // mapRect keeps the bounds of the mapped corners, so the rectangle is ordered even if the
        // drag went up or left.
        transformMatrix.mapRect(rectF);

        paint.setColor(color);

        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        int dx1 = (int) rectF.width();
        int dy1 = (int) rectF.height();

        paint.setColor(fillColor);

        //透视偏移量：短边的四分之一
        int depth = (dx1 > dy1 ? dy1 : dx1) / 4 * 1;
        // Integer division truncates, so a shorter side under 4 gives depth 0 and all offset
        // points collapse onto the rectangle's corners.
        int halfDepth = depth / 2;

        // For a 200x120 rectangle at the origin: depth 30, halfDepth 15, topLeftX 15, midY 15,
        // topInnerX 30, topRightX 155, innerX 140, bottomLeftX 30, bottomRightX 170 and rBY 90.
        int topLeftX = (int) (rectF.left + halfDepth);
        int topInnerX = topLeftX + halfDepth;
        int mT = (int) rectF.top;
        int midY = (int) (rectF.top + halfDepth);
        int topRightX = (int) (rectF.right - depth - halfDepth);
        int innerX = topRightX - halfDepth;
        int mL = (int) rectF.left;
        int mR = (int) rectF.right;
        int bottomLeftX = mL + depth;
        int bottomRightX = mR - depth;
        int mB = (int) rectF.bottom;
        int rBY = (int) (rectF.bottom - depth);

        //外轮廓
        Path path = new Path();
        // The outline starts at the cut top-left corner, runs along the top, down the slanted
        // right side, across the bottom, and closes back to the start.
        path.moveTo(topLeftX, midY);
        path.lineTo(topInnerX, mT);
        path.lineTo(topRightX, mT);
        path.lineTo(mR, rBY);
        path.lineTo(bottomRightX, mB);
        path.lineTo(mL, mB);
        path.close();

        // The fill pass comes first, so the outline stroked next in color lies on top of it.
        if (style == 0) {
            canvas.drawPath(path, paint);
        }

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        //可见的棱
        canvas.drawLine(topLeftX, midY, innerX, midY, paint);
        canvas.drawLine(innerX, midY, topRightX, mT, paint);
        canvas.drawLine(innerX, midY, bottomRightX, mB, paint);

        //被遮挡的棱用虚线
        paint.setPathEffect(dashEffect);
        canvas.drawLine(mL, mB, bottomLeftX, rBY, paint);
        canvas.drawLine(bottomLeftX, rBY, topInnerX, mT, paint);
        canvas.drawLine(bottomLeftX, rBY, mR, rBY, paint);

    }

    @Override
    public Rect getBoundingBox() {
        // Reports the same rectangle as getSelectionBounds.
        return getSelectionBounds();
    }


}
