/*
 * Draws a cone inside the box spanned by the shape's start and end points: a triangle standing on
 * the lower half of an ellipse, with solid sides and a dashed back edge. drawContent first clips
 * out every enabled erase rectangle, mapped to screen. It then maps the two points through the
 * combined move, shape and page transform. The apex, base line and base ellipse are all derived
 * from the resulting screen rectangle.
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

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;

public class ConePolygon extends Polygon {
    int dashUnit = 8;
    /**
     * Alternates 8-pixel dashes with 12-pixel gaps (dashUnit times 1.5); only the back half of the
     * base ellipse uses it.
     */
    DashPathEffect dashEffect = new DashPathEffect(new float[]{dashUnit, dashUnit * 1.5f, dashUnit, dashUnit * 1.5f}, 1);

    public ConePolygon() {
    }

    public ConePolygon(PanelManager panelManager) {
        super(panelManager);
        this.layer = 12;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix pageMatrix) {
        // A new paint is made on each call, so the dash effect set at the end never carries into
        // the next draw.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(this.strokeWidth);
        int w = Math.abs(startPoint.x - endPoint.x);
        int h = Math.abs(startPoint.y - endPoint.y);
        if (Math.abs(w - h) < 10) { //正方形
            if (w > 5 && h > 5) {
                if (w < h) {
                    h = w;
                } else {
                    w = h;
                }
            }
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
        // Unlike drawTransMatrix, this leaves out mMoveMatrix, so erase rectangles follow only the
        // shape and page transforms.
        clipMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        clipMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        Matrix clipMatrix1 = new Matrix();
        clipMatrix1.setTranslate(-pageMatrix.offsetX, -pageMatrix.offsetY);
        clipMatrix1.preScale(screenScaleX, screenScaleY);
        clipMatrix.postConcat(clipMatrix1);
        //--------------------------------------------------------------
        RectF dstRectF = new RectF();
        // Every enabled erase action cuts its rectangles out of the canvas clip with DIFFERENCE.
        // This must run before any drawing so the cone skips those areas.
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

        RectF coneRect;
        float fs[] = new float[2], fe[] = new float[2];
        fs[0] = startPoint.x;
        fs[1] = startPoint.y;
        fe[0] = endPoint.x;
        fe[1] = endPoint.y;
        drawTransMatrix.mapPoints(fs);
        drawTransMatrix.mapPoints(fe);
        // The screen rectangle is rebuilt from the mapped corners: a and c are the smaller and
        // larger x, and d and b are the smaller and larger y. So d is always the top and b the
        // bottom, whatever the drag direction.
        float a = fs[0] < fe[0] ? fs[0] : fe[0];
        float b = fs[1] > fe[1] ? fs[1] : fe[1];
        float c = fs[0] > fe[0] ? fs[0] : fe[0];
        float d = fs[1] < fe[1] ? fs[1] : fe[1];
        coneRect = new RectF(a, d, c, b);
        drawTransMatrix.mapRadius(w);
        drawTransMatrix.mapRadius(h);
        paint.setColor(color);
        // With style 0, the triangle and base arc below are filled in fillColor; any other style
        // draws them only as fillColor outlines.
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        /***************锥形***************/
        float height = coneRect.height();
        // bh is the middle line of the base ellipse. For a rectangle from y 100 to 300, height is
        // 200, the ellipse spans 250 to 300 and bh is 275. The triangle's base therefore lies on
        // the ellipse's widest line.
        int bh = (int) (coneRect.bottom - height / 8);
        int cx = (int) (coneRect.width() / 2 + a);

        // 填充底部椭圆
        paint.setColor(fillColor);

        /***************填充三角形***************/
        Path path = new Path();
        path.moveTo(cx, d); // 顶点
        path.lineTo(c, bh); // 右小边角
        path.lineTo(a, bh); // 左小边角
        path.close();
        canvas.drawPath(path, paint);
        // 底部椭圆
        RectF billiardRect = new RectF(coneRect.left, coneRect.bottom - height / 4, coneRect.right, coneRect.bottom);
        // Angles run clockwise from the right on screen, so 0 to 180 sweeps the lower half and
        // gives the triangle a rounded bottom.
        canvas.drawArc(billiardRect, 0, 180, false, paint);
        /***************框线***************/
        paint.setColor(color);
        // Outlines are drawn in color and as strokes only, whatever style was chosen.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(cx, d, coneRect.left, bh, paint); //左边框
        canvas.drawLine(cx, d, coneRect.right, bh, paint); //右边框

        /***************底部框线***************/
        canvas.drawArc(billiardRect, 0, 180, false, paint); //下方框线
        // The dash is applied only after the solid lines, so just the upper, back half of the base
        // ellipse comes out dashed.
        paint.setPathEffect(dashEffect);
        canvas.drawArc(billiardRect, 180, 180, false, paint); //上方虚框线
    }

    @Override
    public Rect getBoundingBox() {
        return getSelectionBounds();
    }
}
