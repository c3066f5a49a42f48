/*
 * Draws a frustum as a small top ellipse, a trapezoid body and a wider base ellipse fitted to the
 * rectangle spanned by the start and end points. drawContent first builds the shape-to-view matrix
 * and then clips out every enabled erase rectangle. It then paints two passes: a background pass
 * in fillColor over the top ellipse, the trapezoid and the front half of the base, and an outline
 * pass in color whose base back half is dashed. The clip stays on the canvas for the rest of the
 * call, so it has to be set before any drawing.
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
 * 圆台
 */
public class FrustumPolygon extends Polygon {
    /**
     * Dash intervals are 8 on and 12 off, repeated, with a phase of 1; both constructors build the
     * same effect.
     */
    DashPathEffect dashEffect;
    int dashSize = 8;

    public FrustumPolygon() {
        dashEffect = new DashPathEffect(new float[]{dashSize, dashSize * 1.5f,
                dashSize, dashSize * 1.5f}, 1);
    }

    public FrustumPolygon(PanelManager context) {
        super(context);
        dashEffect = new DashPathEffect(new float[]{dashSize, dashSize * 1.5f,
                dashSize, dashSize * 1.5f}, 1);
        layer = 11;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix transformMatrix) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        if (Math.abs(Math.abs(startPoint.x - endPoint.x) - Math.abs(startPoint.y - endPoint.y)) < 10) {
        }
        float scaleX = transformMatrix.scaleX;
        float scaleY = transformMatrix.scaleY;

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

        //根据擦除区域，设置剪切区域
        Matrix matrixErase = new Matrix();
        // The erase matrix repeats the shape and view steps but leaves out mMoveMatrix, so erase
        // rects are mapped without the move transform.
        matrixErase.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        matrixErase.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        Matrix matrixEraseMove = new Matrix();
        matrixEraseMove.setTranslate(-transformMatrix.offsetX, -transformMatrix.offsetY);
        matrixEraseMove.preScale(scaleX, scaleY);
        matrixErase.postConcat(matrixEraseMove);
        RectF rf = new RectF();
        for (ShapeMaterial.EraseRectAction eraseRectAction : eraseRectActions) {
            if (!eraseRectAction.enabled) {
                //跳过未启用的擦除区域
                continue;
            }
            for (Rect rect : eraseRectAction.rects) {
                rect = new Rect(rect);//copy
                rf = PanelUtils.rect2RectF(rect);
                matrixErase.mapRect(rf);
                // DIFFERENCE subtracts each mapped erase rect from the clip, so nothing drawn
                // later in this method lands inside it.
                canvas.clipRect(PanelUtils.rectFtoRect(rf, rect, 0), Region.Op.DIFFERENCE);
            }
        }

        RectF rectFOval = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        matrix.mapRect(rectFOval);
        paint.setColor(color);
        // This style only governs the fillColor background pass. Outlines are switched to STROKE
        // further down.
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        // For a mapped rect from 0,0 to 200,160, y is 20, bottom is 140, left is 50 and right is
        // 150. The top ellipse spans 50,0 to 150,40 and is centered on y 20, and the base spans
        // 0,120 to 200,160 and is centered on y 140, so the trapezoid edges meet both ellipses at
        // their widest lines.
        float height = rectFOval.height();
        float top = rectFOval.top;
        float y = height / 8;
        int bottom = (int) (rectFOval.bottom - y);
        int left = (int) (rectFOval.left + rectFOval.width() / 4);
        int right = (int) (rectFOval.right - rectFOval.width() / 4);


        // The background is painted in fillColor. color is restored before the outline pass.
        paint.setColor(fillColor);

        //顶部椭圆
        RectF rectFOval2 = new RectF(left, rectFOval.top, right, rectFOval.top + height / 4);
        //镂空背景
        canvas.drawArc(rectFOval2, 0, 180, false, paint);
        // Arc angles run clockwise from three o'clock, so 0 to 180 is the lower, front half and
        // 180 to 360 the upper half; the two calls together cover the whole top ellipse.
        canvas.drawArc(rectFOval2, 180, 180, false, paint);

        paint.setColor(fillColor);
        //画中间的梯形
        Path path = new Path();


        //梯形区域
        path.moveTo(left, (int) (top + y));
        path.lineTo(right, (int) (top + y));
        path.lineTo(rectFOval.right, bottom);
        path.lineTo(rectFOval.left, bottom);
        //返回起点
        path.close();
        canvas.drawPath(path, paint);

        //画底部椭圆
        RectF bottomRectFOval = new RectF(rectFOval.left, rectFOval.bottom - height / 4, rectFOval.right, rectFOval.bottom);
        // Only the front half of the base gets the background.
        canvas.drawArc(bottomRectFOval, 0, 180, false, paint);
        //恢复颜色
        paint.setColor(color);

        paint.setStyle(Paint.Style.STROKE);
        //绘制线
        canvas.drawArc(rectFOval2, 0, 180, false, paint);
        canvas.drawArc(rectFOval2, 180, 180, false, paint);

        //边缘线
        canvas.drawLine(left, (int) (top + y), rectFOval.left, bottom, paint);
        canvas.drawLine(right, (int) (top + y), rectFOval.right, bottom, paint);


        //底部椭圆：前半实线，后半虚线
        canvas.drawArc(bottomRectFOval, 0, 180, false, paint);
        // The dash is set last so that every earlier outline stays solid and only the base's back
        // half is drawn dashed, as a hidden edge.
        paint.setPathEffect(dashEffect);
        canvas.drawArc(bottomRectFOval, 180, 180, false, paint);


    }

    @Override
    public Rect getBoundingBox() {
        return getSelectionBounds();
    }

}
