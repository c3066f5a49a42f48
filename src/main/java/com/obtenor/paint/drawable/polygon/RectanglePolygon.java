/*
 * Draws a rectangle from startPoint and endPoint by mapping each corner through the combined move,
 * shape and page transform. It strokes the closed path, then fills it when fillColor is non-zero,
 * after enabled eraser rectangles have been clipped out of the canvas. When the box is within 10
 * units of square and both sides exceed 5, it also draws two dashed guide lines through the centre
 * of the square. Those lines are placed in screen units through the PanelManager rather than
 * through the matrix.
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
import com.obtenor.paint.utils.Utils;

/**
 * 绘制矩形
 *  点A ————————————————————————————点D
 *  |                                                    |
 *  |                                                    |
 *  |                                                    |
 *  |                                                    |
 *  |                                                    |
 *  |                                                    |
 *  |                                                    |
 *  |                                                    |
 *  点B ————————————————————————————点C
 */

public class RectanglePolygon extends Polygon {

    public RectanglePolygon() {
    }

    public RectanglePolygon(PanelManager pm) {
        super(pm);
        layer = 0;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix matrix) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        int width = Math.abs(startPoint.x - endPoint.x);
        int height = Math.abs(startPoint.y - endPoint.y);

        // drawWidth and drawHeight start as the raw box size and shrink only for a near-square
        // box; they are used only by the guide lines.
        int drawWidth = width;
        int drawHeight = height;
        paint.setColor(color);
        boolean isOriSquare = Math.abs(width - height) < 10;
        boolean isShortLineToIgnore = width <= 5 || height <= 5;
        // Near-square means the sides differ by less than 10, and a side of 5 or less rules it
        // out. Example: width 100 and height 95 trim drawWidth to 95, while width 100 and height 4
        // leave both sizes unchanged.
        boolean ignoreSquare = isOriSquare && !isShortLineToIgnore;

        if(ignoreSquare){
            if(width<height){
                drawHeight = width;
            }
            else{
                drawWidth = height;
            }
        }

        float scaleX = matrix.scaleX;
        float scaleY = matrix.scaleY;


        //获取几何图形的变化矩阵
        Matrix tempMatrix = new Matrix();
        Matrix mCurMatrix = new Matrix();
        // Points go through mMoveMatrix first, then the shape scale-then-translate, then the page
        // zoom-then-pan, because each postConcat applies after the steps already in the matrix.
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

        float[] vts = new float[2];
        RectF rectF = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        //左上
        vts[0] = rectF.left;
        vts[1] = rectF.top;
        // Each corner is mapped on its own, so the path follows the transformed corners even if
        // the combined matrix is not a plain scale and translation.
        mCurMatrix.mapPoints(vts);

        Path pathA = new Path();
        pathA.moveTo(vts[0], vts[1]);

        //右上
        vts[0] = rectF.right;
        vts[1] = rectF.top;
        mCurMatrix.mapPoints(vts);
        pathA.lineTo(vts[0], vts[1]);

        //右下
        vts[0] = rectF.right;
        vts[1] = rectF.bottom;
        mCurMatrix.mapPoints(vts);
        pathA.lineTo(vts[0], vts[1]);

        //左下
        vts[0] = rectF.left;
        vts[1] = rectF.bottom;
        mCurMatrix.mapPoints(vts);
        pathA.lineTo(vts[0], vts[1]);

        pathA.close();

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);

        PanelUtils.flagTime("shape");
        //计算橡皮檫要裁剪掉的区域
        Matrix clipMatrix = new Matrix();
        // Eraser rectangles are mapped with the shape and page matrices only; mMoveMatrix is not
        // part of this transform.
        clipMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        clipMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);

        //页面的矩阵
        tempMatrix.reset();
        tempMatrix.setTranslate(-matrix.offsetX, -matrix.offsetY);
        tempMatrix.preScale(scaleX, scaleY);
        clipMatrix.postConcat(tempMatrix);
        Region clipRegion = new Region();
        RectF rectF2 = new RectF();
        for (ShapeMaterial.EraseRectAction eraseRectAction : eraseRectActions) {
            if (!eraseRectAction.enabled) {
                continue;
            }
            for (Rect rect : eraseRectAction.rects) {
                Rect oriRect = new Rect(rect);
                rectF2 = PanelUtils.rect2RectF(oriRect);
                clipMatrix.mapRect(rectF2);
                rect = PanelUtils.rectFtoRect(rectF2, oriRect, 0);

                clipRegion.op(rect, Region.Op.UNION);
                // Each mapped rectangle is subtracted from the canvas clip, so the outline, the
                // fill and the guide lines all stay out of erased areas.
                canvas.clipRect(rect, Region.Op.DIFFERENCE);
            }
        }
        PanelUtils.flagTime("end shape");

        // The outline is stroked first, and the fill pass below paints the same path on top of it.
        canvas.drawPath(pathA, paint);

        // A fillColor of 0 skips the fill entirely.
        if (fillColor != 0) {
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pathA, paint);
        }
        // Only near-square boxes whose sides are both above 5 go on to draw the guide lines.
        if(!isOriSquare || isShortLineToIgnore) {
            return;
        }

        int lineColor = Utils.getLColor(color);
        // drawX and drawY are the top-left corner in shape units, taken from the smaller of each
        // coordinate pair.
        int drawX = startPoint.x >= endPoint.x ? endPoint.x : startPoint.x;
        int drawY = startPoint.y >= endPoint.y ? endPoint.y : startPoint.y;
        // offset is half the trimmed side minus 2, and the lines add the 2 back, so they run
        // through the midpoint. Example: drawHeight 95 gives offset 45, so the lines sit 47 units
        // from the corner.
        int offset = drawHeight / 2 - 2;

        PanelManager pm = getPanelManager();
        // 接近正方形时绘制中心虚线辅助线
        if (isClosed() && pm != null) {
            // The guide lines use a 1 px stroke, a dash of 2 on and 3 off, and the colour returned
            // by Utils.getLColor for the stroke colour.
            paint.setColor(lineColor);
            paint.setStrokeWidth(1);
            int dashW = 2;
            paint.setPathEffect(new DashPathEffect(new float[]{dashW, dashW * 1.5f, dashW, dashW * 1.5f}, 1));
            // Positions and lengths are converted to screen space through the PanelManager, and
            // both offset and drawHeight are converted with toScreenWidth.
            drawX = (int) pm.toScreenPosX(drawX);
            drawY = (int) pm.toScreenPosY(drawY);
            drawWidth = (int) pm.toScreenWidth(drawWidth);
            offset = (int) pm.toScreenWidth(offset);
            drawHeight = (int) pm.toScreenWidth(drawHeight);
            // The horizontal line spans the square's width and the vertical line spans its height,
            // each inset by 2 units at both ends.
            canvas.drawLine(drawX + 2, drawY + offset + 2, drawX + drawWidth - 2, drawY + offset + 2, paint);
            canvas.drawLine(drawX + offset + 2, drawY + 2, drawX + offset + 2, drawY + drawHeight - 2, paint);
        }
    }

    @Override
    public Rect getBoundingBox() {
        // The bounding box is taken from getSelectionBounds, as in the pyramid shape.
        return getSelectionBounds();
    }
}
