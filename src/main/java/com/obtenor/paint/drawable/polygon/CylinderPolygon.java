/*
 * Draws an upright cylinder filling the box spanned by the shape's start and end points. Its top
 * and bottom caps are ellipses, each a quarter of the height tall, joined by a rectangle.
 * drawContent clips out enabled erase rectangles and maps the box to screen. It then paints the
 * fill and outlines the whole top ellipse, both sides and the front half of the bottom ellipse
 * solid, with the bottom's back half dashed.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;

public class CylinderPolygon extends Polygon {

    int dashUnit = 8;
    DashPathEffect dashEffect = new DashPathEffect(new float[]{dashUnit, dashUnit * 1.5f, dashUnit, dashUnit * 1.5f}, 1);

    public CylinderPolygon() {
    }

    public CylinderPolygon(PanelManager panelManager) {
        super(panelManager);
        this.layer = 10;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix pageMatrix) {
        // A new paint is made on each call, so the dash effect set last does not carry into the
        // next draw.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(this.strokeWidth);
        int w = Math.abs(startPoint.x - endPoint.x);
        int h = Math.abs(startPoint.y - endPoint.y);
        if (Math.abs(w - h) < 10) { //正方形
        }
        float screenScaleX = pageMatrix.scaleX;
        float screenScaleY = pageMatrix.scaleY;
        //drawTransMatrix用于整图的平移和缩放
        Matrix m = new Matrix(), drawTransMatrix = new Matrix();
        drawTransMatrix.postConcat(mMoveMatrix);
        m.reset();
        m.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        m.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        drawTransMatrix.postConcat(m);
        m.reset();
        m.setTranslate(-pageMatrix.offsetX, -pageMatrix.offsetY);
        m.preScale(screenScaleX, screenScaleY);
        drawTransMatrix.postConcat(m);
        //-----------------------------------------------------------------
        Matrix clipMatrix = new Matrix();  //用于clip rect
        // This leaves out mMoveMatrix, so erase rectangles follow only the shape and page
        // transforms.
        clipMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        clipMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        Matrix clipMatrix1 = new Matrix();
        clipMatrix1.setTranslate(-pageMatrix.offsetX, -pageMatrix.offsetY);
        clipMatrix1.preScale(screenScaleX, screenScaleY);
        clipMatrix.postConcat(clipMatrix1);
        //--------------------------------------------------------------
        RectF dstRectF = new RectF();
        // Each enabled erase action removes its screen-mapped rectangles from the clip, before
        // anything is drawn.
        for (ShapeMaterial.EraseRectAction action : eraseRectActions) {
            if (!action.enabled) {
                continue;
            }
            for (Rect srcRect : action.rects) {
                Rect rect = new Rect(srcRect);
                dstRectF = PanelUtils.rect2RectF(rect);
                clipMatrix.mapRect(dstRectF);
                Rect clipRect = PanelUtils.rectFtoRect(dstRectF, rect, 0);
                canvas.clipRect(clipRect, Region.Op.DIFFERENCE);
            }
        }

        //画圆柱体
        RectF cylinderRect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        // mapRect returns a sorted rectangle, so top stays above bottom whatever the drag
        // direction.
        drawTransMatrix.mapRect(cylinderRect);
        paint.setColor(color);
        // With style 0 the fill shapes below are solid; otherwise they are only outlined in
        // fillColor.
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        /****************绘制实心*******************/
        float height = cylinderRect.height();
        // Worked example with a height of 200: the top cap spans 0 to 50 and rb is 25. bh is 175
        // and the bottom cap spans 150 to 200. The rectangle runs between the two caps' middle
        // lines.
        int rb = (int) (cylinderRect.top + height / 8);
        // 填充顶部椭圆
        paint.setColor(fillColor);
        RectF billiardRect = new RectF(cylinderRect.left, cylinderRect.top, cylinderRect.right, cylinderRect.top + height / 4);
        // Each filled arc drawn without its centre covers the area between arc and chord, so the
        // two halves together fill the whole top ellipse.
        canvas.drawArc(billiardRect, 0, 180, false, paint);
        canvas.drawArc(billiardRect, 180, 180, false, paint);
        // 填充中间矩形
        int bh = (int) (cylinderRect.bottom - height / 8);
        paint.setColor(fillColor);
        canvas.drawRect(cylinderRect.left, rb, cylinderRect.right, bh, paint);
        // 底部椭圆
        RectF billiardRect2 = new RectF(cylinderRect.left, cylinderRect.bottom - height / 4, cylinderRect.right, cylinderRect.bottom);
        // Only the lower half of the bottom cap is filled, because its upper half lies inside the
        // rectangle already painted.
        canvas.drawArc(billiardRect2, 0, 180, false, paint);
        /*******************绘制框线********************/
        paint.setColor(color);
        // Outlines switch to color and stroke only, regardless of style.
        paint.setStyle(Paint.Style.STROKE);
        // The top cap is outlined all the way round, since its back edge is seen from above.
        canvas.drawArc(billiardRect, 0, 180, false, paint); //下方框线
        canvas.drawArc(billiardRect, 180, 180, false, paint); //上方框线

        canvas.drawLine((int) cylinderRect.left, rb, (int) cylinderRect.left, bh, paint); //左边框
        canvas.drawLine((int) cylinderRect.right, rb, (int) cylinderRect.right, bh, paint); //右边框

        canvas.drawArc(billiardRect2, 0, 180, false, paint); //底部框线
        // Setting the dash last keeps every earlier outline solid, so only the upper, back half of
        // the bottom cap is dashed.
        paint.setPathEffect(dashEffect);
        canvas.drawArc(billiardRect2, 180, 180, false, paint); //底部虚框线
    }

    @Override
    public Rect getBoundingBox() {
        return getSelectionBounds();
    }
}
