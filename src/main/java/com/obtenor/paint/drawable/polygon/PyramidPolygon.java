/*
 * Draws a square-based pyramid in oblique view inside the box spanned by startPoint and endPoint.
 * drawContent composes mMoveMatrix, the shape matrix and the page matrix into one transform, clips
 * enabled eraser rectangles out of the canvas, then maps the two points to screen space. From the
 * mapped box it derives the apex, three visible base corners and one hidden back corner. The
 * visible edges are stroked solid first, and the three edges meeting the back corner are drawn
 * afterwards with dashEffect, because the path effect stays on the paint once it is set.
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
 * 绘制四棱锥
 */
public class PyramidPolygon extends Polygon {

    int dashUnit = 8;

    /**
     * The dash pattern is 8 px on and 12 px off, repeated, with a phase of 1 that shifts the start
     * of the pattern by one pixel.
     */
    DashPathEffect dashEffect = new DashPathEffect(new float[]{dashUnit, dashUnit * 1.5f, dashUnit, dashUnit * 1.5f}, 1);
    public PyramidPolygon() {

    }

    public PyramidPolygon(PanelManager pm) {
        super(pm);
        layer = 17;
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
        // Each postConcat applies after what is already in the matrix, so a point goes through
        // mMoveMatrix first, then the shape scale and offset, then the page zoom and pan.
        mCurMatrix.postConcat(mMoveMatrix);

        //几何图形的矩阵
        tempMatrix.reset();
        // setTranslate followed by preScale scales first and translates second; for example, a
        // shape scale of 2 with offset (5,5) takes (10,10) to (25,25).
        tempMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        tempMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        mCurMatrix.postConcat(tempMatrix);

        //页面的矩阵
        tempMatrix.reset();
        tempMatrix.setTranslate(-matrix.offsetX, -matrix.offsetY);
        tempMatrix.preScale(scaleX, scaleY);
        mCurMatrix.postConcat(tempMatrix);

        // The clip transform repeats the shape and page steps but leaves out mMoveMatrix, so
        // eraser rectangles are mapped from shape space without the move offset.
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

                // DIFFERENCE subtracts each mapped eraser rectangle from the canvas clip, and that
                // clip stays in force for every draw later in this call.
                canvas.clipRect(rect, Region.Op.DIFFERENCE);
            }
        }

        rectF = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);

        float[] vts = new float[]{startPoint.x,startPoint.y};
        float[] vte = new float[]{endPoint.x,endPoint.y};
        mCurMatrix.mapPoints(vts);
        mCurMatrix.mapPoints(vte);

        // sx/ex: 最大/最小 x，sy/ey: 最小/最大 y
        float sx = vts[0];
        float sy = vts[1];
        float ex = vte[0];
        float ey = vte[1];
        // Example: mapped points (300,50) and (100,200) give sx 300, ex 100, sy 50 and ey 200,
        // whichever of the two was the start point.
        if(vts[0]<vte[0]){
            sx = vte[0];
            ex = vts[0];
        }

        if(vts[1]<vte[1]){
            sy = vts[1];
            ey = vte[1];
        }
        else{
            sy = vte[1];
            ey = vts[1];
        }

        // mapRect replaces rectF with the sorted bounds of the mapped corners, so the width and
        // height read below are non-negative screen sizes.
        mCurMatrix.mapRect(rectF);

        paint.setColor(color);
        if (style == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        // fillColor is used only for the style 0 fill pass, and the stroke colour is set again
        // before the outline is drawn.
        paint.setColor(fillColor);

        int pyramidHeight = (int)rectF.height();

        int pyramidWidth = (int)rectF.width();

        // pyramidWidth becomes the shorter side of the box. Example: a 200×160 box gives
        // pyramidWidth 160, w 50, h 40, h1 12 and h2 10. The front corner then sits 12 px right of
        // centre at ey, the left corner 40 px above ey, the right corner 60 px above ey, and the
        // hidden back corner 80 px above ey and 12 px left of centre.
        if(pyramidWidth>pyramidHeight){
            pyramidWidth  = pyramidHeight;
        }
        int w = (int)(rectF.width()/4.0f);

        int h = pyramidWidth/4;

        int h1 = w/4;
        int h2 = h/4;

        int pyramidMidBottom = (int)(rectF.left + rectF.width()/2);
        int pyramidLeft = pyramidMidBottom - h1;
        int pyramidRight = pyramidMidBottom + h1;
        int pyramidMidTop = (int)(ey-h) ;
        int rightCornerY = (int)(ey-h-h2*2) ;
        int pyramidBottom = (int)(ey-h*2) ;


        Path path = new Path();
        // The path runs apex, right corner, front corner, left corner and back to the apex,
        // tracing the outer silhouette; the apex-to-front edge is added as a separate line below.
        path.moveTo(pyramidMidBottom,sy);
        path.lineTo(sx,rightCornerY);
        path.lineTo(pyramidRight,ey);
        path.lineTo(ex,pyramidMidTop);
        path.close();

        // Only style 0 fills the path, still using FILL_AND_STROKE and fillColor from above.
        if (style == 0) {
            canvas.drawPath(path, paint);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        canvas.drawLine(pyramidMidBottom,sy,pyramidRight,ey,paint);

        // 被遮挡的棱用虚线绘制
        paint.setPathEffect(dashEffect);

        // These three lines all end at the back corner (pyramidLeft, pyramidBottom) and pick up
        // the dash effect set just above.
        canvas.drawLine(ex,pyramidMidTop,pyramidLeft,pyramidBottom,paint);

        canvas.drawLine(pyramidLeft,pyramidBottom,pyramidMidBottom,sy,paint);
        canvas.drawLine(pyramidLeft,pyramidBottom,sx,rightCornerY,paint);


    }

    @Override
    public Rect getBoundingBox() {
        // The bounding box is whatever getSelectionBounds reports; nothing here is computed from
        // the pyramid's vertices.
        return getSelectionBounds();
    }

}
