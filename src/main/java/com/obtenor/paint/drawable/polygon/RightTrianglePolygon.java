/*
 * Draws a right triangle whose hypotenuse joins startPoint and endPoint, with the right angle at
 * (startPoint.x, endPoint.y). drawContent composes the move, shape and page matrices and rewrites
 * the shared thirdPoint field on every call. It maps the three points one by one into a closed
 * path, strokes that path in color and fills it when fillColor is non-zero. Its bounding box comes
 * from getTouchBounds rather than from the selection bounds.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Polygon;

/**
 * 绘制直角三角形
 *  点A
 *  |\
 *  | \
 *  |  \
 *  |   \
 *  |    \
 *  |     \
 *  |----- \
 *  点B   点C
 */

public class RightTrianglePolygon extends Polygon {

    public RightTrianglePolygon() {

    }

    public RightTrianglePolygon(PanelManager pm) {
        super(pm);
        layer = 3;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix matrix) {
        float scaleX = matrix.scaleX;
        float scaleY = matrix.scaleY;
        // The paint comes from createPaint, which receives the canvas and the page transform.
        Paint paint = createPaint(canvas,matrix);

        int dx = Math.abs(startPoint.x - endPoint.x);
        int dy = Math.abs(startPoint.y - endPoint.y);

        boolean isOriSquare = Math.abs(dx - dy) < 10;

        //获取几何图形的变化矩阵
        Matrix tempMatrix = new Matrix();
        Matrix mCurMatrix = new Matrix();
        // A point goes through mMoveMatrix first, then the shape scale and offset, then the page
        // zoom and pan.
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


        // 第三个点与终点同高，横向按偏移量放置
        int baseOffset = endPoint.x - startPoint.x;
        thirdPoint.y = endPoint.y;
        thirdPoint.x = endPoint.x - baseOffset;
        Path path = new Path();
        float[] vts = new float[2];
        vts[0] = startPoint.x;
        vts[1] = startPoint.y;
        mCurMatrix.mapPoints(vts);
        // The path runs start, end, third and then closes, so end-to-third is the horizontal leg
        // and third-to-start is the vertical leg.
        path.moveTo(vts[0], vts[1]);

        vts[0] = endPoint.x;
        vts[1] = endPoint.y;
        mCurMatrix.mapPoints(vts);
        path.lineTo(vts[0], vts[1]);

        vts[0] = thirdPoint.x;
        vts[1] = thirdPoint.y;
        mCurMatrix.mapPoints(vts);
        path.lineTo(vts[0], vts[1]);

        path.close();

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        // A fillColor of 0 leaves the triangle as an outline only; otherwise the fill is painted
        // over the stroke.
        if (fillColor != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public Rect getBoundingBox() {
        // Unlike the other polygon shapes here, which use the selection bounds, this shape takes
        // its bounding box from getTouchBounds.
        return getTouchBounds();
    }

}
