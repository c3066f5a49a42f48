/*
 * Draws a line between the start and end points in one of four variants chosen by layer: 4 plain,
 * 5 dotted, 6 double arrow and 7 single arrow. drawContent maps both endpoints and the line width
 * through the move, shape and view transforms, then dispatches on layer. getBoundingBox uses the
 * mapped line bounds for plain and dotted lines. For arrows it calls the arrow routines without a
 * canvas and pads the rect they return.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

/**
 * 线条：直线、点线、单箭头、双箭头
 */
public class LinePolygon extends Polygon {
    public LinePolygon() {

    }

    public LinePolygon(PanelManager context) {
        super(context);
        // Defaults to the plain-line variant.
        layer = 4;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix transformMatrix) {
        float scaleX = transformMatrix.scaleX;
        float scaleY = transformMatrix.scaleY;
        Paint paint = createPaint(canvas, transformMatrix);

        if (Math.abs(Math.abs(startPoint.x - endPoint.x) - Math.abs(startPoint.y - endPoint.y)) < 10) {
        }

        Matrix matrixBefore = new Matrix();
        Matrix matrix = new Matrix();
        matrix.postConcat(mMoveMatrix);//应用移动变换
        //重绘中可能需要变换图形的形状和位置
        //一、先处理图形自身的平移和缩放
        matrixBefore.reset();
        matrixBefore.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        matrixBefore.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        matrix.postConcat(matrixBefore);
        //二、再处理 视图 坐标变换
        matrixBefore.reset();
        matrixBefore.setTranslate(-transformMatrix.offsetX, -transformMatrix.offsetY);
        matrixBefore.preScale(scaleX, scaleY);
        matrix.postConcat(matrixBefore);

        float[] src = new float[2];
        src[0] = startPoint.x;
        src[1] = startPoint.y;
        matrix.mapPoints(src);
        float[] dst = new float[2];
        dst[0] = endPoint.x;
        dst[1] = endPoint.y;

        // mapRadius scales the line width by the combined matrix, so strokes grow with shape scale
        // and view zoom; the dot pattern below reuses this value.
        float lineWidth = matrix.mapRadius(this.getLineWidth());
        paint.setStrokeWidth(lineWidth);

        matrix.mapPoints(dst);
        // A layer outside 4 to 7 matches no case and draws nothing.
        switch (layer) {
            case 4:
                //画直线
                canvas.drawLine(src[0], src[1], dst[0], dst[1], paint);
                break;
            case 6:
                //画双箭头
                drawBothArrow(canvas, (int) src[0], (int) src[1], (int) dst[0], (int) dst[1], paint, transformMatrix);
                break;
            case 7:
                //画单箭头
                drawArrow(canvas, (int) src[0], (int) src[1], (int) dst[0], (int) dst[1], paint, transformMatrix);
                break;
            case 5:
                //画点线
                //需要根据原始大小进行等比例缩放
                float[] points = new float[4];
                // Dots are one stroke width long with gaps of two widths: a mapped width of 4
                // gives 4 on and 8 off.
                points[0] = lineWidth * 1;
                points[1] = lineWidth * 2;
                points[2] = lineWidth * 1;
                points[3] = lineWidth * 2;

                paint.setPathEffect(new DashPathEffect(points, 1));
                canvas.drawLine(src[0], src[1], dst[0], dst[1], paint);
                break;
        }
    }

    @Override
    public Rect getBoundingBox() {
        if (layer != 7 && layer != 6) {
            return getMappedLineBounds();
        } else {
            // bPaint carries the unscaled line width because the arrow is measured in the shape's
            // own coordinates, with a fresh TransformMatrix and a null canvas.
            Paint bPaint = new Paint();
            bPaint.setStrokeWidth(getLineWidth());

            RectF rect = new RectF();
            //箭头判断 - 获取 真实的位置
            if (layer == 7) {
                rect = drawArrow(null, startPoint.x, startPoint.y, endPoint.x, endPoint.y, bPaint, new TransformMatrix());
            } else if (layer == 6) {
                rect = drawBothArrow(null, startPoint.x, startPoint.y, endPoint.x, endPoint.y, bPaint, new TransformMatrix());
            }

            // Padding of 5, or 10 when PaintView.is4k is set, is converted from dp to pixels only
            // when a PanelManager is present; otherwise the raw number is used.
            int addWidth = 5;
            //4k模式下 额外加宽
            if (PaintView.is4k) {
                addWidth = 10;
            }
            PanelManager context = getPanelManager();
            if (context != null) {
                addWidth = Utils.dpiTopixel(context.getContext(), addWidth);
            }

            Matrix moveMatrix = new Matrix();
            Matrix matrix = new Matrix();
            moveMatrix.postConcat(mMoveMatrix);//应用移动变换

            //根据 变换 获取真实的矩形位置
            matrix.reset();
            matrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
            matrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
            moveMatrix.postConcat(matrix);

            //实际显示矩形
            PanelUtils.rectFAddWidth(rect, addWidth);
            // The rect goes through mMoveMatrix and the shape transform but not the view
            // transform, so the box does not depend on view zoom or scroll.
            moveMatrix.mapRect(rect);
            return PanelUtils.rectF2Rect(rect);
        }
    }

    @Override
    public boolean isFillable() {
        return false;
    }

}
