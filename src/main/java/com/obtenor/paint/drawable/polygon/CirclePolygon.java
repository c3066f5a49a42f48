/*
 * Draws an ellipse from the shape's start and end points, or a circle when the dragged box is
 * nearly square. drawContent snaps near-square boxes and builds one page-to-screen matrix from the
 * move, shape and page transforms. It then strokes the outline and, for a non-transparent fill
 * color, fills it. When the shape reports closed, it also adds a dashed centre cross. The bounding
 * box is the inherited selection bounds.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.utils.Utils;

public class CirclePolygon extends Polygon {

    public CirclePolygon() {
    }

    public CirclePolygon(PanelManager panelManager) {
        super(panelManager);
        this.layer = 1;
    }

    @Override
    public void drawContent(Canvas canvas, TransformMatrix pageMatrix) {
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) {
            return;
        }
        int w = Math.abs(startPoint.x - endPoint.x);
        int h = Math.abs(startPoint.y - endPoint.y);
        // Snap to a square when width and height differ by less than 10 units and both exceed 5.
        // For example, a 52 by 48 drag becomes 48 by 48, while a 60 by 40 drag stays an ellipse.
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
        // Each postConcat applies after what is already there, so points pass through mMoveMatrix
        // first. They then go through the shape matrix (scale, then offset) and finally the page
        // matrix (scale, then subtract the page offset).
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
        Paint paint = createPaint(canvas, pageMatrix);

        RectF oval;
        // Taken for any square box larger than 5 units, which includes every snapped box; smaller
        // boxes fall through to the plain oval.
        if (w == h && w > 5 && h > 5) {

            int offset = w / 2 - 2;
            // This local color comes from the panel's pen color and shadows the field. It is used
            // only for the dashed cross; the outline below uses the field.
            int color = Utils.getLColor(panelManager.getPenColor());

            // aa, bb is the top-left corner, and the box is rebuilt from it with the snapped size,
            // so drag direction does not matter.
            int aa = startPoint.x < endPoint.x ? startPoint.x : endPoint.x;
            int bb = startPoint.y < endPoint.y ? startPoint.y : endPoint.y;
            int cc = aa + w;
            int dd = bb + h;

            oval = new RectF((float)aa, (float) bb, (float)cc, (float)dd);
            drawTransMatrix.mapRect(oval);
            paint.setColor(this.color);
            paint.setStyle(Paint.Style.STROKE);
            //画圆
            canvas.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);

            // The fill is drawn after the outline, so it lies on top of it; it is skipped when the
            // fill color is transparent.
            if (this.fillColor != Color.TRANSPARENT) {
                paint.setColor(this.fillColor);
                paint.setStyle(Paint.Style.FILL);
                //画圆
                canvas.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);
            }


            // The cross positions come from the panel manager's screen conversions rather than
            // drawTransMatrix. With w = 48 at scale 1, offset is 22, so both lines sit 24 pixels
            // in from the top-left corner, through the centre, and stop 2 pixels short of each
            // edge.
            if (isClosed()) {
                paint.setColor(color);
                paint.setStrokeWidth(1);
                paint.setPathEffect(new DashPathEffect(new float[]{2, 2 * 1.5f, 2, 2 * 1.5f}, 1));
                int ax = (int) panelManager.toScreenPosX(aa);
                int ay = (int) panelManager.toScreenPosY(bb);
                int bx = (int) panelManager.toScreenWidth(w);
                int dx = (int) panelManager.toScreenWidth(offset);
                int by = (int) panelManager.toScreenWidth(h);
                canvas.drawLine((float) (ax + 2), ay + dx + 2, bx + ax - 2, ay + dx + 2, paint);
                canvas.drawLine(ax + dx + 2, (float) (ay + 2), ax + dx + 2, ay + by - 2, paint);
            }
        } else {
            // The raw start and end points define the oval, and mapRect yields a sorted rectangle,
            // so any drag direction works. Here color is the field, not the pen color.
            oval = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
            drawTransMatrix.mapRect(oval);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            //画圆
            canvas.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);
            if (this.fillColor != Color.TRANSPARENT) {
                paint.setColor(this.fillColor);
                paint.setStyle(Paint.Style.FILL);
                //画圆
                canvas.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);
            }
        }
    }


    /**
     * Reuses the inherited selection bounds as the hit and bounding area.
     */
    @Override
    public Rect getBoundingBox() {
        return getSelectionBounds();
    }
}
