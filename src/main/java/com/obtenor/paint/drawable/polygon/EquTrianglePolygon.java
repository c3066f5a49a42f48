/*
 * Draws an isosceles triangle whose apex is the start point and whose base runs from the end point
 * to a third point mirrored across the apex's vertical line. drawContent chains the move matrix,
 * the shape's own offset and scale, the view transform and then a rotation. It maps the three
 * vertices through that chain, strokes the closed path in color, and fills it with fillColor when
 * that is not transparent. thirdPoint is inherited state that each draw overwrites.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Polygon;

/**
 * 等腰三角形
 */
public class EquTrianglePolygon extends Polygon {
    public EquTrianglePolygon() {

    }

    public EquTrianglePolygon(PanelManager context) {
        super(context);
        layer = 2;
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

        //画成三角形，根据点画
        int dis = this.getEndPoint().x - this.getStartPoint().x;
        // dis is the signed horizontal offset from apex to end, so the third point lands the same
        // distance on the other side: start 100,50 and end 140,120 give dis 40 and a third point
        // of 60,120.
        thirdPoint.y = endPoint.y;
        thirdPoint.x = endPoint.x - dis * 2;

        //旋转相关
        Rect tempRect = getShapeBounds();
        // Rotation is appended last, after the view transform, and pivots on the center of
        // getShapeBounds(); Matrix.postRotate takes getAngle() in degrees.
        int centerX = tempRect.left + tempRect.width() / 2;
        int centerY = tempRect.top + tempRect.height() / 2;
        // TODO: 确认角度
        matrix.postRotate(getAngle(), centerX, centerY);

        Path path = new Path();
        float[] pts = new float[2];
        pts[0] = this.startPoint.x;
        pts[1] = this.startPoint.y;
        matrix.mapPoints(pts);
        path.moveTo(pts[0], pts[1]);
        pts[0] = this.endPoint.x;
        pts[1] = this.endPoint.y;
        matrix.mapPoints(pts);
        path.lineTo(pts[0], pts[1]);
        pts[0] = this.thirdPoint.x;
        pts[1] = this.thirdPoint.y;
        matrix.mapPoints(pts);
        path.lineTo(pts[0], pts[1]);
        path.close();

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        //设置了填充色时再填充一次
        if (fillColor != Color.TRANSPARENT) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public Rect getBoundingBox() {
        return getTouchBounds();
    }
}
