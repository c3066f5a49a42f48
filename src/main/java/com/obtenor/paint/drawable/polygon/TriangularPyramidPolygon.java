/*
 * Draws a triangular pyramid inside the rectangle spanned by startPoint and endPoint. It first
 * builds a screen matrix from the move matrix, the shape's own offset and scale, and the view's
 * negated offset with its scale. It clips every enabled erase rectangle out of the canvas, then
 * maps the start/end rectangle and derives four vertices from fractions of its width and height.
 * The quadrilateral is filled when style is 0 and then stroked in color. One inner edge is drawn
 * solid and the other dashed.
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

public class TriangularPyramidPolygon extends Polygon {

	public TriangularPyramidPolygon() {
		super();
		// dashSize is already 8 here because field initializers run right after super(), so the
		// pattern is 8 on and 12 off, starting with a phase of 1.
		dashEffect = new DashPathEffect(new float[] {dashSize, dashSize * 1.5f,  dashSize, dashSize * 1.5f}, 1);
	}

	public TriangularPyramidPolygon(PanelManager panelManager) {
		super(panelManager);
		dashEffect = new DashPathEffect(new float[] {dashSize, dashSize * 1.5f,  dashSize, dashSize * 1.5f}, 1);
		layer = 16;
	}

	int dashSize = 8;
	android.graphics.DashPathEffect dashEffect;
	@Override
	public void drawContent(Canvas canvas, TransformMatrix tempMatrix) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);

		if (Math.abs(Math.abs(startPoint.x - endPoint.x) - Math.abs(startPoint.y - endPoint.y)) < 10) {
		}
		float tempMatrixScaleX = tempMatrix.scaleX;
		float tempMatrixScaleY = tempMatrix.scaleY;
		
		// Each mtxTemp maps p to scale*p + offset, and postConcat applies the steps in order:
		// move, then shape, then view. Example: shape offset 10 and scale 2, view offset 5 and
		// scale 1; an x of 3 after the move becomes 2*3+10=16, then 16-5=11.
		Matrix mtxRect = new Matrix();
        Matrix mtxTemp = new Matrix();
            mtxRect.postConcat(mMoveMatrix);
            
            mtxTemp.reset();
            mtxTemp.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
            mtxTemp.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
            mtxRect.postConcat(mtxTemp);
            mtxTemp.reset();
            mtxTemp.setTranslate(-tempMatrix.offsetX, -tempMatrix.offsetY);
            mtxTemp.preScale(tempMatrixScaleX, tempMatrixScaleY);
            mtxRect.postConcat(mtxTemp);
            
            // Same chain without mMoveMatrix, so erase rectangles are placed in shape space and do
            // not follow the move matrix.
            Matrix mShapeClipMatrix = new Matrix();
            mShapeClipMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
            mShapeClipMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
            Matrix mTranslateMatrix = new Matrix();
            mTranslateMatrix.setTranslate(-tempMatrix.offsetX, -tempMatrix.offsetY);
            mTranslateMatrix.preScale(tempMatrixScaleX, tempMatrixScaleY);
            mShapeClipMatrix.postConcat(mTranslateMatrix);
            

        {
            RectF rect = new RectF();

            // Exclude the erased areas from drawing
            for (ShapeMaterial.EraseRectAction eaction : eraseRectActions) {
                if (!eaction.enabled) {
                    continue;
                }
                for (Rect r : eaction.rects) {
                    Rect rect1 = new Rect(r);
                    RectF rect2 = PanelUtils.rect2RectF(rect1);
                    mShapeClipMatrix.mapRect(rect2);
                    // DIFFERENCE removes each mapped erase rectangle from the clip, so nothing
                    // drawn later in this method appears there.
                    canvas.clipRect(PanelUtils.rectFtoRect(rect2, rect1, 0), Region.Op.DIFFERENCE);
                }
            }
        }

        RectF finalRect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
            
        // mapRect stores the bounds of the mapped corners, so left<=right and top<=bottom hold
        // afterwards even if the end point lies above or left of the start.
        mtxRect.mapRect(finalRect);

		paint.setColor(color);
		if (style == 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}
        int width = (int) (finalRect.width() / 4f * 1);
        width/=2;
        finalRect.height();
		// The fill pass uses fillColor; the color set above is replaced before anything is drawn.
		paint.setColor(fillColor);
		
        // left and top hold y values (the top and bottom edges); centerLeft and right hold the x
        // values of the side edges.
        int left = (int) finalRect.top;
        int top = (int) finalRect.bottom;
        int centerLeft = (int) finalRect.left;
        int right = (int) finalRect.right;
        
        // x at two thirds of the width. Example: rect 0..300 wide gives 200.
        int tempTop = (int) (finalRect.left + ( finalRect.width() / 3f * 2));
        
        // A quarter of the height, with tempX a third of that. Example: height 240 gives
        // tempHeight 60 and tempX 20.
        int tempHeight = (int) (finalRect.height() / 4f );
        int tempX = (tempHeight /3);
        
        float tempY = finalRect.bottom;

        

		Path path2 = new Path();

        // With rect (0,0,300,240) the vertices are the apex (180,0), the right corner (300,180),
        // the front corner (200,240) and the left corner (0,160).
        path2.moveTo(tempTop-tempX, left);
        path2.lineTo(right, (int)(tempY - tempHeight));
        path2.lineTo(tempTop, top);
        path2.lineTo(centerLeft, (int)(tempY - tempHeight - tempX));
        path2.close();
        // Only style 0 gets a fill; in that case the paint style is FILL_AND_STROKE.
        if (style == 0) {
            canvas.drawPath(path2, paint);
        }
        
		// The second pass strokes the outline in the line color, over the fill.
		paint.setColor(this.color);
		paint.setStyle(Paint.Style.STROKE);
		
		canvas.drawPath(path2, paint);
		
		// The front edge runs from the apex to the front corner and is drawn solid.
		canvas.drawLine(tempTop - tempX, left, tempTop , top , paint);
		// The hidden edge is drawn dashed
		paint.setPathEffect(dashEffect);
        canvas.drawLine(centerLeft, (int)(tempY - tempHeight - tempX), right, (int)(tempY - tempHeight), paint);
	}

	@Override
	public Rect getBoundingBox() {
		// The box is whatever the selection bounds report, not the drawn path.
		return getSelectionBounds();
	}

}
