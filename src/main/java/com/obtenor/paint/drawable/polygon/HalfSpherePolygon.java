/*
 * Draws a hemisphere as a dome arc over a flat base ellipse, fitted to the rectangle spanned by
 * the start and end points. drawContent builds the shape-to-view matrix and clips out each enabled
 * erase rectangle. It paints the dome and the base's front half in fillColor, then outlines both
 * in color with the base's back half dashed.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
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

/**
 * 半球
 */
public class HalfSpherePolygon extends Polygon {
    /**
     * Dash intervals are 8 on and 12 off with a phase of 1, used only for the base's hidden back
     * half.
     */
    DashPathEffect dashEffect;
    int dashSize = 8;

    public HalfSpherePolygon() {
        dashEffect = new DashPathEffect(new float[]{dashSize, dashSize * 1.5f,
                dashSize, dashSize * 1.5f}, 1);
    }

    public HalfSpherePolygon(PanelManager context) {
        super(context);
        dashEffect = new DashPathEffect(new float[]{dashSize, dashSize * 1.5f,
                dashSize, dashSize * 1.5f}, 1);
        layer = 8;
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
        // Erase rects get the shape's offset and scale and the view transform, but not
        // mMoveMatrix.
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
                // Each clip call subtracts one mapped rect, and the clip stays in effect for every
                // draw that follows in this method.
                canvas.clipRect(PanelUtils.rectFtoRect(rf, rect, 0), Region.Op.DIFFERENCE);
            }
        }


        RectF rectFOval = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        matrix.mapRect(rectFOval);
        // For a mapped rect of height 100 and a line width of 4, the dome rect is 154 tall with
        // its center 77 below the top, so its upper arc rises from there to the top edge. The base
        // spans 50 to 100 below the top and is centered at 75, so the dome's ends sit about half a
        // line width below the base's widest line.
        paint.setColor(color);
        // With style 0 the background pass fills solid interiors; any other value makes that pass
        // only trace the arcs in fillColor.
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        //设置镂空背景
        paint.setColor(fillColor);

        //上部
        RectF rectFOval2 = new RectF(rectFOval.left, rectFOval.top, rectFOval.right, rectFOval.top + rectFOval.height() / 4 * 6 + getLineWidth() / 1);
        //镂空背景
        canvas.drawArc(rectFOval2, 180, 180, false, paint);


        //原始的半球
        RectF bottomRectFOval = new RectF(rectFOval.left, rectFOval.top + rectFOval.height() / 2, rectFOval.right, rectFOval.bottom);
        //镂空背景
        canvas.drawArc(bottomRectFOval, 0, 180, false, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        //绘制线
        paint.setStyle(Paint.Style.STROKE);
        // Only the upper half of the dome rect is ever drawn.
        canvas.drawArc(rectFOval2, 180, 180, false, paint);

        //底部椭圆：前半实线，后半虚线
        canvas.drawArc(bottomRectFOval, 0, 180, false, paint);
        // The path effect is set after the solid front arc, so only the back half of the base is
        // dashed.
        paint.setPathEffect(dashEffect);
        canvas.drawArc(bottomRectFOval, 180, 180, false, paint);

    }

    @Override
    public Rect getBoundingBox() {
        return getSelectionBounds();
    }

}
