/*
 * Draws a five-pointed star inscribed in the rectangle spanned by the start and end points,
 * stroked in color and filled in fillColor when that is not transparent. setEndPoint snaps each
 * new end point so the drag rectangle is square. drawContent also squares near-square sizes before
 * mapping the rectangle through the move, shape and view transforms. Drawing needs a PanelManager;
 * without one drawContent returns having drawn nothing.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.utils.Utils;

/**
 * 五角星
 */
public class PentagramPolygon extends Polygon {
    public PentagramPolygon() {

    }

    public PentagramPolygon(PanelManager context) {
        super(context);
        layer = 20;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix transformMatrix) {
        PanelManager panel = getPanelManager();
        if (panel == null) {
            return;
        }
        float scaleX = transformMatrix.scaleX;
        float scaleY = transformMatrix.scaleY;

        Paint paint;


        // Sizes within 10 of each other, with both above 5, are squared to the smaller one: 100 by
        // 94 becomes 94 by 94.
        int width = Math.abs(startPoint.x - endPoint.x);
        int height = Math.abs(startPoint.y - endPoint.y);
        //看看绘制的时候是否是正的，如果不是正的改变下点
        if (Math.abs(width - height) < 10) {
            if (width > 5 && height > 5) {
                if (width < height) {
                    height = width;
                } else {
                    width = height;
                }
            }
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

        //笔刷颜色
        Utils.getLColor(panel.getPenColor());

        // The rect is rebuilt from its top-left corner so it stays well formed whichever way the
        // user dragged.
        int left = startPoint.x < endPoint.x ? startPoint.x : endPoint.x;
        int top = startPoint.y < endPoint.y ? startPoint.y : endPoint.y;
        RectF rectFOval = new RectF(left, top, width + left, height + top);
        matrix.mapRect(rectFOval);

        paint = createPaint(canvas, transformMatrix);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Both radii come from the mapped width alone; 0.38 is close to the inner-to-outer ratio
        // of a regular pentagram, about 0.382.
        double radOut = rectFOval.width() / 2;
        //内圈圆 半径

        double r = 0.38 * radOut;
        //外圈圆
        double R = radOut;
        //中心点
        float centerX = rectFOval.centerX();
        float centerY = rectFOval.centerY();
        float dx, dy;
        Path pentagramPath = new Path();
        // k steps by 72 from 0 to 360, six passes; the last pass repeats the first outer and inner
        // vertices, which close() then joins. Angles start straight up and turn toward the left:
        // with center 100,100 and R 50, k 0 gives 100,50, and its inner point at 36 degrees lies
        // near 88.8,84.6.
        for (int k = 0; k <= 360; k += 360 / 5) {
            //两点在以O点为圆点，以R为半径的圆上
            //绘制外匝第一个点
            double outRad = k * Math.PI / 180;
            dx = (float) (centerX - R * Math.sin(outRad));
            dy = (float) (centerY - R * Math.cos(outRad));
            if (k == 0) {
                pentagramPath.moveTo(dx, dy);
            } else {
                pentagramPath.lineTo(dx, dy);
            }
            //绘制内匝第一个点
            double inRad = (k + 36) * Math.PI / 180;
            dx = (float) (centerX - r * Math.sin(inRad));
            dy = (float) (centerY - r * Math.cos(inRad));
            //绘制第1和2个点之间的连线
            pentagramPath.lineTo(dx, dy);
        }
        pentagramPath.close();
        canvas.drawPath(pentagramPath, paint);
        //设置了填充色时再填充一次
        if (fillColor != Color.TRANSPARENT) {
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pentagramPath, paint);
        }

    }

    @Override
    public Rect getBoundingBox() {
        return getSelectionBounds();
    }

    //重新改写这个，保证是正的五角星
    @Override
    public void setEndPoint(int x, int y) {
        this.endPoint.x = x;
        this.endPoint.y = y;
        //看看绘制的时候是否是正的，如果不是正的改变下点
        float dx = Math.abs(startPoint.x - x);
        float dy = Math.abs(startPoint.y - y);
        // The end point keeps its direction from the start, but the longer side is cut to the
        // shorter: start 10,10 and a drag to 60,40 give an end of 40,40. Equal sides leave the
        // point as given.
        if (dx < dy) {
            if (y - startPoint.y < 0) {
                this.endPoint.y = (int) (startPoint.y - dx);
            } else {
                this.endPoint.y = (int) (startPoint.y + dx);
            }
        } else {
            if (x - startPoint.x < 0) {
                this.endPoint.x = (int) (startPoint.x - dy);
            } else {
                this.endPoint.x = (int) (startPoint.x + dy);
            }
        }

    }
}
