/*
 * Draws a rhombus whose four vertices are the midpoints of the sides of the screen-space box
 * spanned by startPoint and endPoint. drawContent builds the same move, shape and page transform
 * as the other polygon shapes and clips enabled eraser rectangles out of the canvas. It then maps
 * the box with mapRect and truncates the box edges to ints before building the path.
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

/**
 * 绘制菱形
 *              点A
 *              /\
 *               /     \
 *              /         \
 *              /             \
 *              /                \
 *  点B\------\------/点D
 *              \                 /
 *              \              /
 *              \          /
 *              \     /
 *               \/
 *              点C
 */

public class RhombusPolygon extends Polygon {

    int dashUnit = 8;

    public RhombusPolygon() {
        new DashPathEffect(new float[]{dashUnit, dashUnit * 1.5f, dashUnit, dashUnit * 1.5f}, 1);
    }

    public RhombusPolygon(PanelManager pm) {
        super(pm);
        new DashPathEffect(new float[]{dashUnit, dashUnit * 1.5f, dashUnit, dashUnit * 1.5f}, 1);
        layer = 11;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix matrix) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        int dx = Math.abs(startPoint.x - endPoint.x);
        int dy = Math.abs(startPoint.y - endPoint.y);

        boolean isOriSquare = Math.abs(dx - dy) < 10;

        float scaleX = matrix.scaleX;
        float scaleY = matrix.scaleY;


        //获取几何图形的变化矩阵
        Matrix tempMatrix = new Matrix();
        Matrix mCurMatrix = new Matrix();
        // Each postConcat applies after the steps already present, so a point goes through
        // mMoveMatrix, then the shape scale and offset, then the page zoom and pan.
        mCurMatrix.postConcat(mMoveMatrix);

        //几何图形的矩阵
        tempMatrix.reset();
        tempMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        tempMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        mCurMatrix.postConcat(tempMatrix);

        //页面的矩阵
        tempMatrix.reset();
        tempMatrix.setTranslate(-matrix.offsetX, -matrix.offsetY);
        tempMatrix.preScale(scaleX, scaleY);
        mCurMatrix.postConcat(tempMatrix);

        // The clip transform uses only the shape and page steps, so eraser rectangles are mapped
        // without mMoveMatrix.
        Matrix clipMatrix = new Matrix();
        clipMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        clipMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);

        //页面的矩阵
        tempMatrix.reset();
        tempMatrix.setTranslate(-matrix.offsetX, -matrix.offsetY);
        tempMatrix.preScale(scaleX, scaleY);
        clipMatrix.postConcat(tempMatrix);


        RectF rectF = new RectF();
        for (ShapeMaterial.EraseRectAction eraseRectAction : eraseRectActions) {
            if(!eraseRectAction.enabled){
                continue;
            }
            for (android.graphics.Rect rect : eraseRectAction.rects) {
                android.graphics.Rect oriRect = new android.graphics.Rect(rect);
                rectF = PanelUtils.rect2RectF(oriRect);
                clipMatrix.mapRect(rectF);
                rect = PanelUtils.rectFtoRect(rectF,oriRect,0);

                // Each mapped eraser rectangle is subtracted from the canvas clip for the rest of
                // this draw.
                canvas.clipRect(rect, Region.Op.DIFFERENCE);
            }
        }

        rectF = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        // mapRect stores the sorted bounds of the mapped box, so left is never greater than right,
        // whichever corner the drag started from.
        mCurMatrix.mapRect(rectF);


        paint.setColor(color);
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        // The box edges are cast to int, which drops the fractional part, so the vertices land on
        // whole pixels.
        int sy = (int)rectF.top;
        int ey = (int)rectF.bottom;
        int sx = (int)rectF.left;
        int ex = (int)rectF.right;

        int rectWidth = (int)rectF.width();
        int rectHeight = (int)rectF.height();
        // cx and cy are the centre of the box. Example: a mapped box from (0,0) to (100,60) gives
        // cx 50 and cy 30, so the vertices are (50,0), (100,30), (50,60) and (0,30).
        int cx = sx + rectWidth/2;
        int cy = sy + rectHeight/2;


        // fillColor is in place for the fill pass; the style chosen above is overwritten before
        // each draw.
        paint.setColor(fillColor);

        Path path = new Path();
        // The vertices run top, right, bottom, left, then close back to the top.
        path.moveTo(cx,sy);
        path.lineTo(ex,cy);
        path.lineTo(cx,ey);
        path.lineTo(sx,cy);
        path.close();

        // With style 0 the fill colour is drawn first, then the outline on top.
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        }
        // The outline is always stroked in color, whatever the style.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

    }

    @Override
    public Rect getBoundingBox() {
        // The bounding box is taken from getSelectionBounds rather than from the rhombus vertices.
        return getSelectionBounds();
    }

}
