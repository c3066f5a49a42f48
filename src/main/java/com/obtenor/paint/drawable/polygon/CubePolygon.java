/*
 * Draws a cube in oblique view inside the box spanned by the shape's start and end points. The
 * front face sits in the lower left, and the back face is shifted up and right by a depth offset.
 * drawContent clips out enabled erase rectangles, maps the points to screen, then fills and
 * outlines the six-sided silhouette. It finishes with the visible inner edges drawn solid and the
 * three hidden edges dashed.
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

public class CubePolygon extends Polygon {

    int dashUnit = 8;
    DashPathEffect dashEffect = new DashPathEffect(new float[]{dashUnit, dashUnit * 1.5f, dashUnit, dashUnit * 1.5f}, 1);

    public CubePolygon() {
    }

    public CubePolygon(PanelManager panelManager) {
        super(panelManager);
        this.layer = 8;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix pageMatrix) {
        // A new paint is made on each call, so the dash effect set near the end does not leak into
        // later draws.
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
        // This leaves out mMoveMatrix, unlike drawTransMatrix, so erase rectangles follow only the
        // shape and page transforms.
        clipMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        clipMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        Matrix clipMatrix1 = new Matrix();
        clipMatrix1.setTranslate(-pageMatrix.offsetX, -pageMatrix.offsetY);
        clipMatrix1.preScale(screenScaleX, screenScaleY);
        clipMatrix.postConcat(clipMatrix1);
        //--------------------------------------------------------------
        RectF dstRectF = new RectF();
        // Each enabled erase action removes its screen-mapped rectangles from the clip. This
        // happens before any drawing so the whole cube avoids them.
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

        // 画正方体
        RectF cubeRect;
        float fs[] = new float[2], fe[] = new float[2];
        fs[0] = startPoint.x;
        fs[1] = startPoint.y;
        fe[0] = endPoint.x;
        fe[1] = endPoint.y;
        drawTransMatrix.mapPoints(fs);
        drawTransMatrix.mapPoints(fe);
        // a and c are the smaller and larger mapped x, and d and b the smaller and larger mapped
        // y. This makes d the top and b the bottom for any drag direction.
        float a = fs[0] < fe[0] ? fs[0] : fe[0];
        float b = fs[1] > fe[1] ? fs[1] : fe[1];
        float c = fs[0] > fe[0] ? fs[0] : fe[0];
        float d = fs[1] < fe[1] ? fs[1] : fe[1];
        cubeRect = new RectF(a, d, c, b);
        // mapRadius turns the page-unit side lengths into screen lengths under the combined
        // transform.
        int mw = (int) drawTransMatrix.mapRadius(w);
        int mh = (int) drawTransMatrix.mapRadius(h);
        paint.setColor(color);
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(fillColor);
        // The depth offset is a quarter of the shorter screen side, using integer division. For
        // example, mw 200 and mh 120 give 30.
        int offset = (mw > mh ? mh : mw) / 4 * 1;
        // right is the front face's right edge, top is the front face's top, and bottom is the
        // back face's bottom; the back face's left edge is left plus offset.
        float left = cubeRect.left;
        int right = (int) cubeRect.right - offset;
        int top = (int) cubeRect.top + offset;
        int bottom = (int) (cubeRect.bottom - offset);
        // Traces the outer six-sided outline, starting from the back face's top-left corner. A
        // single fill therefore covers the front face, top and side together.
        Path path = new Path();
        path.moveTo((int) (left + offset), d); //起点
        path.lineTo(cubeRect.right, d);
        path.lineTo(cubeRect.right, bottom);
        path.lineTo(right, b);
        path.lineTo(a, b);
        path.lineTo(a, top);
        path.close();
        // The silhouette is filled first (solid only when style is 0) and then stroked in color on
        // top.
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // The next lines add the front face's top and right edges, plus the edge joining its
        // top-right corner to the back face's.
        canvas.drawPath(path, paint);
        //右边框线
        canvas.drawLine(a, top, right, top, paint);
        canvas.drawLine(right, top, right, b, paint);
        canvas.drawLine(right, top, cubeRect.right, d, paint);
        //底边虚框线
        paint.setPathEffect(dashEffect);
        // All three dashed edges meet at the back face's hidden bottom-left corner (left + offset,
        // bottom).
        canvas.drawLine(a, b, (int) (left + offset), bottom, paint);
        canvas.drawLine((int) (left + offset), bottom, cubeRect.right, bottom, paint);
        canvas.drawLine((int) (left + offset), bottom, (int) (left + offset), d, paint);

    }

    @Override
    public Rect getBoundingBox() {
        return getSelectionBounds();
    }
}
