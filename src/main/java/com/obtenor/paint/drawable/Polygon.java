/*
 * Base class for the panel's geometric shapes. It holds a start point, an end point and a third
 * point, plus stroke colour, fill colour, line width, style and layer, and has a factory that
 * turns a numeric type code into a concrete subclass, falling back to a rectangle. Subclasses draw
 * through drawContent and supply getBoundingBox, which rect() and the hit tests intersect, isCross
 * and isInRegion rely on. The bounds helpers map the points through the move matrix and then
 * through the shape's scale-and-offset matrix to get touch, shape, line and selection boxes.
 * writeObject and readObject share one fixed field order, and the two arrow methods can run with a
 * null canvas to return bounds only.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.polygon.ArrowLinePolygon;
import com.obtenor.paint.drawable.polygon.BothArrowLinePolygon;
import com.obtenor.paint.drawable.polygon.CirclePolygon;
import com.obtenor.paint.drawable.polygon.ConePolygon;
import com.obtenor.paint.drawable.polygon.CubePolygon;
import com.obtenor.paint.drawable.polygon.CylinderPolygon;
import com.obtenor.paint.drawable.polygon.DashLinePolygon;
import com.obtenor.paint.drawable.polygon.EquTrianglePolygon;
import com.obtenor.paint.drawable.polygon.FrustumPolygon;
import com.obtenor.paint.drawable.polygon.HalfSpherePolygon;
import com.obtenor.paint.drawable.polygon.LinePolygon;
import com.obtenor.paint.drawable.polygon.PentagramPolygon;
import com.obtenor.paint.drawable.polygon.PyramidPolygon;
import com.obtenor.paint.drawable.polygon.RectanglePolygon;
import com.obtenor.paint.drawable.polygon.RhombusPolygon;
import com.obtenor.paint.drawable.polygon.RightTrianglePolygon;
import com.obtenor.paint.drawable.polygon.SpherePolygon;
import com.obtenor.paint.drawable.polygon.SquareFrustumPolygon;
import com.obtenor.paint.drawable.polygon.TrapeziumPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPrismPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPyramidPolygon;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Polygon extends ShapeMaterial {

	/**
	 * Start and end are the two points the user drags out; they are the only points that are
	 * serialized.
	 */
	protected Point startPoint = new Point();
	protected Point endPoint = new Point();
	/**
	 * Third vertex, used with start and end only by the triangle-bounds helpers; writeObject does
	 * not store it.
	 */
	protected Point thirdPoint = new Point();
	protected int color = -1;
	protected float strokeWidth = 2.0F;
	/**
	 * Style 0 gives a filled paint in createPaint; any other value gives a stroked one.
	 */
	protected int style = 0;
	/**
	 * Starts true, but readObject always sets it to false after loading.
	 */
	protected boolean closed = true;
	protected int layer = 0;

	public Polygon() {
		// Every polygon accepts a fill colour; both constructors set this.
		setFillable(true);
	}

	public Polygon(PanelManager theCanvasView) {
		super(theCanvasView);
		setFillable(true);
	}

	public Point getStartPoint() {
		return startPoint;
	}

	public Point getEndPoint() {
		return endPoint;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public int getFillColor() {
		return fillColor;
	}

	public float getLineWidth() {
		return strokeWidth;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean intersect(Rect rect) {

		// Hit test against the subclass bounding box only, not the exact outline.
		return PanelUtils.isRectImpact(rect, rect());
	}

	@Override
	public boolean isCross(float x0, float y0, float x1, float y1) {
		// Tests the segment against the four edges of the bounding box in the order left, top,
		// right, bottom, and returns on the first hit.
		Rect mRect =  rect();
		boolean cross = PanelUtils.isIntersectLine(x0,y0,x1,y1,mRect.left,mRect.top,mRect.left,mRect.bottom);
		if(cross){
			return cross;
		}
		cross = PanelUtils.isIntersectLine(x0,y0,x1,y1,mRect.left,mRect.top,mRect.right,mRect.top);
		if(cross){
			return cross;
		}
		cross = PanelUtils.isIntersectLine(x0,y0,x1,y1,mRect.right,mRect.top,mRect.right,mRect.bottom);
		if(cross){
			return cross;
		}
		cross = PanelUtils.isIntersectLine(x0,y0,x1,y1,mRect.left,mRect.bottom,mRect.right,mRect.bottom);

		return cross;
	}

	@Override
	public boolean isInRegion(PanelManager panelManager, Region region) {
		// Works on a copy so that the conversion to screen coordinates does not change the Rect
		// returned by rect().
		Rect nbox = new Rect(rect());
		panelManager.rectToScreenPos(nbox);

		return PanelUtils.regionContainsRect(region,nbox);
	}

	protected Rect getTouchBounds() {
		// Full transform for touch: the move matrix first, then the shape matrix appended by
		// postConcat.
		Matrix matrix = new Matrix();
		Matrix shapeMatrix = new Matrix();
		matrix.postConcat(mMoveMatrix);

		shapeMatrix.reset();
		// setTranslate followed by preScale scales a point before offsetting it; with scale 2 and
		// offset (10,0), the point (3,4) becomes (16,8).
		shapeMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
		shapeMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
		matrix.postConcat(shapeMatrix);

		float[] srcPs = new float[2];
		float[] srcPe = new float[2];
		float[] srcPt = new float[2];

		srcPs[0]=startPoint.x;
		srcPs[1]=startPoint.y;
		srcPe[0]=endPoint.x;
		srcPe[1]=endPoint.y;
		srcPt[0]=thirdPoint.x;
		srcPt[1]=thirdPoint.y;

		matrix.mapPoints(srcPs);
		matrix.mapPoints(srcPe);
		matrix.mapPoints(srcPt);

		Rect nbox = null;
		// This first pass gives the unrotated box; only its centre is used, as the pivot for the
		// rotation below.
		nbox = getTriangleBounds(new Point((int)srcPs[0],(int)srcPs[1]),
				new Point((int)srcPe[0],(int)srcPe[1]),
				new Point((int)srcPt[0],(int)srcPt[1]));

		// 以未旋转时的中心点旋转后重新计算
		matrix.postRotate(getAngle(),nbox.left+nbox.width()/2,nbox.top+nbox.height()/2);
		// The source points are reloaded because mapPoints overwrote the arrays with the first
		// pass results.
		srcPs[0]=startPoint.x;
		srcPs[1]=startPoint.y;
		srcPe[0]=endPoint.x;
		srcPe[1]=endPoint.y;
		srcPt[0]=thirdPoint.x;
		srcPt[1]=thirdPoint.y;
		matrix.mapPoints(srcPs);
		matrix.mapPoints(srcPe);
		matrix.mapPoints(srcPt);

		nbox = getTriangleBounds(new Point((int)srcPs[0],(int)srcPs[1]),
				new Point((int)srcPe[0],(int)srcPe[1]),
				new Point((int)srcPt[0],(int)srcPt[1]));

		PanelManager panelManager = getPanelManager();
		// The touch margin stays about 3 screen pixels at any zoom; at scale 1.5, 3/1.5 gives 2.
		int a = panelManager != null ? (int) (3 / panelManager.getScale()) : 3;
		// The cast binds before the multiply, so a width of 2.5 gives 2*2=4, and with a=2 the box
		// is widened by 6.
		return PanelUtils.rectAddWidth(nbox, (int) strokeWidth * 2 + a);
	}

	protected Rect getShapeBounds() {
		Matrix matrix = new Matrix();
		Matrix shapeMatrix = new Matrix();
		matrix.postConcat(mMoveMatrix);

		shapeMatrix.reset();
		shapeMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
		shapeMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
		matrix.postConcat(shapeMatrix);

		// Unlike the touch bounds, the raw triangle box is mapped here, with no rotation and no
		// padding; mapRect returns the axis-aligned box of the mapped corners.
		Rect nbox = getTriangleBounds(startPoint,endPoint,thirdPoint);
		RectF toRectF = new RectF();
		PanelUtils.rectToRectF(nbox,toRectF,0f);
		matrix.mapRect(toRectF);

		return PanelUtils.rectFtoRect(toRectF,new Rect(),0);
	}

	protected Rect getMappedLineBounds() {
		Matrix matrix = new Matrix();
		Matrix shapeMatrix = new Matrix();
		matrix.postConcat(mMoveMatrix);

		shapeMatrix.reset();
		shapeMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
		shapeMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
		matrix.postConcat(shapeMatrix);

		// Uses the line box, which is already widened when the line is nearly flat; the
		// zoom-scaled margin of 3/scale is added when converting back to Rect.
		Rect nbox = getLineBounds(startPoint,endPoint);
		RectF toRectF = new RectF();
		PanelUtils.rectToRectF(nbox,toRectF,0f);
		matrix.mapRect(toRectF);
		Rect destRect = new Rect();

		PanelManager panelManager = getPanelManager();
		return PanelUtils.rectFtoRect(toRectF, destRect, panelManager != null ? (int) (3 / panelManager.getScale()) : 3);
	}

	protected Paint createPaint(Canvas canvas, TransformMatrix pageMatrix) {
		float scaleX = pageMatrix.scaleX;
		float scaleY = pageMatrix.scaleY;
		Matrix matrix = new Matrix();
		matrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
		matrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
		Matrix pageTransform = new Matrix();
		pageTransform.setTranslate(-pageMatrix.offsetX, -pageMatrix.offsetY);
		pageTransform.preScale(scaleX, scaleY);
		matrix.postConcat(pageTransform);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Round caps let stroked lines, and the arrow shafts drawn with this paint, end smoothly.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		// Only style 0 fills; every other value strokes with the width set above.
		if (style == 0) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}
		return paint;
	}

	protected Rect getSelectionBounds() {
		Matrix matrix = new Matrix();
		Matrix shapeMatrix = new Matrix();
		matrix.postConcat(mMoveMatrix);

		shapeMatrix.reset();
		shapeMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
		shapeMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
		matrix.postConcat(shapeMatrix);

		// The box spans only the start and end points, so the third point does not affect
		// selection.
		RectF toRectF = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
		matrix.mapRect(toRectF);
		Rect destRect = new Rect();

		// The padding is the line width plus 1, halved by integer division after the cast. With a
		// line width of 3 and no panel manager, (int)4/2 gives 2; with a manager, the padding is
		// first scaled by the matrix through mapRadius.
		float padding = getLineWidth() + 1.0F;
		return PanelUtils.rectFtoRect(toRectF, destRect,
				(int) (getPanelManager() != null ? matrix.mapRadius(padding) : padding) / 2);
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setStartPoint(int mSrcPoint_x, int mSrcPoint_y) {
		startPoint.x=mSrcPoint_x;
		startPoint.y=mSrcPoint_y;
	}

	public void setEndPoint(int mDstPoint_x, int mDstPoint_y) {
		endPoint.x=mDstPoint_x;
		endPoint.y=mDstPoint_y;
	}

	public void setLineWidth(float strokeWidth) {
		this.strokeWidth=strokeWidth;
	}



	/**
	 * 绘制图形
	 * @param cacheCanvas
	 * @param mPageMatrix 页面矩阵信息
	 */
	@Override
	public void draw(Canvas cacheCanvas, TransformMatrix mPageMatrix) {
		// The base class draws first, then the subclass content is drawn on top.
		super.draw(cacheCanvas, mPageMatrix);
		drawContent(cacheCanvas, mPageMatrix);
	}

	public abstract void drawContent(Canvas canvas, TransformMatrix pageMatrix);

	@Override
	public boolean writeObject(OutputSink outputSink) throws IOException {
		// The field order below must match readObject exactly: points, style, colour, fill colour,
		// width, layer, marker, move matrix.
		super.writeObject(outputSink);

		byte[] buff = Utils.intToByteArray(startPoint.x);
		outputSink.write(buff);
		
		buff=Utils.intToByteArray(startPoint.y);
		outputSink.write(buff);

		buff=Utils.intToByteArray(endPoint.x);
		outputSink.write(buff);
		
		buff=Utils.intToByteArray(endPoint.y);
		outputSink.write(buff);

		buff=Utils.intToByteArray(style);
		outputSink.write(buff);

		buff=Utils.intToByteArray(color);
		outputSink.write(buff);
	
		buff=Utils.intToByteArray(fillColor);
		outputSink.write(buff);

		buff=Utils.floatToByte(strokeWidth);
		outputSink.write(buff);
		Utils.writeToStream(layer,outputSink);

		// Marker -1 tells readObject that a move matrix follows rather than a count of shape
		// matrices.
		buff= Utils.intToByteArray(-1);
		outputSink.write(buff);

		// 保存移动矩阵
		saveMoveMatrix(outputSink);

		return true;
	}

	@Override
	public boolean readObject(DataReader dataReader) throws IOException {
		// The base class fields come first in the stream, as they do in writeObject.
		super.readObject(dataReader);

		// One 4-byte buffer is reused for every int and float read.
		byte[] buff=new byte[4];
		startPoint.x= Utils.readInputStreamInt(dataReader, buff);
		startPoint.y= Utils.readInputStreamInt(dataReader, buff);
		endPoint.x= Utils.readInputStreamInt(dataReader, buff);
		endPoint.y= Utils.readInputStreamInt(dataReader, buff);
		style= Utils.readInputStreamInt(dataReader, buff);
		color= Utils.readInputStreamInt(dataReader, buff);
		fillColor= Utils.readInputStreamInt(dataReader, buff);
		strokeWidth= Utils.readInputStreamFloat(dataReader, buff);
		
		layer=Utils.readInputStreamInt(dataReader, buff);

		// Neither the closed flag nor the third point is in the stream, so a loaded shape is
		// always open.
		setClosed(false);


		// The value after layer is a marker: writeObject always writes -1 here, so the move matrix
		// follows; any other value N means N TransformMatrix records follow instead. The fields above
		// must stay in the same order as in writeObject.
		int shapNum= Utils.readInputStreamInt(dataReader, buff);
		if(shapNum==-1){
			setMoveMatrix(dataReader);
		}else {
			for (int i = 0; i < shapNum; i++) {
				TransformMatrix shapeMatrix = new TransformMatrix();
				shapeMatrix.readObject(dataReader);
				mShapeMatrixs.add(shapeMatrix);
			}
		}

		// Applied after both branches, so a shape loaded either way starts from a reset move
		// matrix.
		resetMoveMatrix();

		return true;
	}

	public static Polygon createPolygon(PanelManager canvasView, int shapeType) {
		Polygon shape;
		// Codes 1 to 20 each select one subclass; 0, negative numbers and any code above 20 give a
		// rectangle.
		switch (shapeType){
			case 1:
				shape = new CirclePolygon(canvasView);
				break;
			case 2:
				shape = new EquTrianglePolygon(canvasView);
				break;
			case 3:
				shape = new RightTrianglePolygon(canvasView);
				break;
			case 4:
				shape = new LinePolygon(canvasView);
				break;
			case 5:
				shape = new DashLinePolygon(canvasView);
				break;
			case 6:
				shape = new ArrowLinePolygon(canvasView);
				break;
			case 7:
				shape = new BothArrowLinePolygon(canvasView);
				break;
			case 8:
				shape = new SpherePolygon(canvasView);
				break;
			case 9:
				shape = new HalfSpherePolygon(canvasView);
				break;
			case 10:
				shape = new CylinderPolygon(canvasView);
				break;
			case 11:
				shape = new FrustumPolygon(canvasView);
				break;
			case 12:
				shape = new ConePolygon(canvasView);
				break;
			case 13:
				shape = new CubePolygon(canvasView);
				break;
			case 14:
				shape = new SquareFrustumPolygon(canvasView);
				break;
			case 15:
				shape = new TriangularPrismPolygon(canvasView);
				break;
			case 16:
				shape = new TriangularPyramidPolygon(canvasView);
				break;
			case 17:
				shape = new PyramidPolygon(canvasView);
				break;
			case 18:
				shape = new TrapeziumPolygon(canvasView);
				break;
			case 19:
				shape = new RhombusPolygon(canvasView);
				break;
			case 20:
				shape = new PentagramPolygon(canvasView);
				break;
			default:
				shape = new RectanglePolygon(canvasView);
				break;
		}

		return shape;
	}

	@Override
	public Rect rect() {
		// Every bounds query on a polygon goes through the subclass's getBoundingBox.
		return getBoundingBox();
	}

	public abstract Rect getBoundingBox();

	@Override
	public void setColor(int newColor) {
		color = newColor;
	}

	@Override
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	@Override
	public void transform(Matrix mat) {

	}

	@Override
	public void transform(TransformMatrix mat) {
		// Replaces the stored offset and scale, which every bounds helper and createPaint read.
		mShapeMatrix.copyFrom(mat);
	}

	//计算三点的外接矩形
	public static Rect getTriangleBounds(Point mSrcPoint, Point mDstPoint, Point mThirdPoint) {
		// Takes the minimum and maximum over the three points; (0,5), (4,1) and (2,9) give left 0,
		// top 1, right 4, bottom 9.
		int left, top, right, bottom;
		left = mSrcPoint.x < mDstPoint.x ? mSrcPoint.x : mDstPoint.x;
		left = mThirdPoint.x < left ? mThirdPoint.x : left;
		top = mSrcPoint.y < mDstPoint.y ? mSrcPoint.y : mDstPoint.y;
		top = mThirdPoint.y < top ? mThirdPoint.y : top;
		right = mSrcPoint.x > mDstPoint.x ? mSrcPoint.x : mDstPoint.x;
		right = mThirdPoint.x > right ? mThirdPoint.x : right;
		bottom = mSrcPoint.y > mDstPoint.y ? mSrcPoint.y : mDstPoint.y;
		bottom = mThirdPoint.y > bottom ? mThirdPoint.y : bottom;
		Rect rect = new Rect(left, top, right, bottom);

		return rect;
	}

	//线段的外接矩形
	public static Rect getLineBounds(Point startPoint, Point endPoint) {
		int left, top, right, bottom;
		left = startPoint.x < endPoint.x ? startPoint.x : endPoint.x;
		top = startPoint.y < endPoint.y ? startPoint.y : endPoint.y;
		right = startPoint.x > endPoint.x ? startPoint.x : endPoint.x;
		bottom = startPoint.y > endPoint.y ? startPoint.y : endPoint.y;
		// A line narrower than 4 units on one axis gets 3 units added on each side of that axis,
		// so a horizontal line from (0,10) to (20,10) gets top 7 and bottom 13 before the final
		// widening by 4.
		if ((right - left) < 4) {
			left -= 3;
			right += 3;
		}
		if ((bottom - top) < 4) {
			top -= 3;
			bottom += 3;
		}
		Rect rect = new Rect(left, top, right, bottom);
		PanelUtils.rectAddWidth(rect, 4);
		return rect;
	}

	/**
	 * Rotates the vector (x1,y1) by beta radians, then rescales it to normalizedLength.
	 */
	public double[] rotatePoint(int x1, int y1, double beta, boolean isNormalized, double normalizedLength) {
		// 根据公式 x1'=x1*cos(a)-y1*sin(a) y1'=x1*sin(a)+y1*cos(a)
		double[] points = new double[2];

		double x1_ = x1 * Math.cos(beta) - y1 * Math.sin(beta);

		double y1_ = x1 * Math.sin(beta) + y1 * Math.cos(beta);

		// 只有标准化时才填充结果
		if (isNormalized) {
			double currentLen = Math.sqrt(x1_ * x1_ + y1_ * y1_);
			points[0] = x1_ / currentLen * normalizedLength;
			points[1] = y1_ / currentLen * normalizedLength;
		}

		return points;
	}

	/** 
	 * 绘制箭头
	 * @param canvas 为 null 时只计算范围
	 */ 
	public RectF drawArrow(Canvas canvas, int startX, int startY, int endX,
			int endY, Paint mPaint, TransformMatrix mPageMatrix) {
		// These defaults apply only without a panel manager; with one, they are converted from dp
		// and scaled by a quarter of the line width.
		double arrowWidthOffset = 5;// 箭头偏移的宽度
		double arrowHeightOffset = 11;// 箭头偏移的高度

		PanelManager canvasView = getPanelManager();
		if (canvasView != null){
			arrowHeightOffset = (double) Utils.dpiTopixel(canvasView.getContext(), 11f)*(strokeWidth/4);
			arrowWidthOffset = (double) Utils.dpiTopixel(canvasView.getContext(), 5f)*(strokeWidth/4);
		}

		// 对线宽进行缩放
		arrowWidthOffset = arrowWidthOffset * mPaint.getStrokeWidth() / strokeWidth;
		arrowHeightOffset = arrowHeightOffset * mPaint.getStrokeWidth() / strokeWidth;

		// beta is the half-angle of the head and arrowLength the length of its side. With offsets
		// 5 and 11, the side length is sqrt(146) and the rotated unit direction scaled by it is
		// (11,5).
		double beta = Math.atan(arrowWidthOffset / arrowHeightOffset);
		double arrowLength = Math.sqrt(arrowWidthOffset * arrowWidthOffset + arrowHeightOffset * arrowHeightOffset);
		double[] arrowPoint1 = rotatePoint(endX - startX, endY - startY, beta, true, arrowLength);
		double[] arrowPoint2 = rotatePoint(endX - startX, endY - startY, -beta, true, arrowLength);

		// Each base corner is the tip minus a rotated vector. For a line from (0,0) to (100,0)
		// with offsets 5 and 11, the corners are (89,-5) and (89,5).
		double endPoint1X = endX - arrowPoint1[0];
		double endPoint1Y = endY - arrowPoint1[1];

		double endPoint2X = endX - arrowPoint2[0];
		double endPoint2Y = endY - arrowPoint2[1];

		// When the start equals the end, the rotation gives NaN, and each corner falls back to the
		// end point.
		int arrowPoint1X = Double.isNaN(endPoint1X) ? endX : new Double(endPoint1X).intValue();
		int arrowPoint1Y = Double.isNaN(endPoint1Y) ? endY : new Double(endPoint1Y).intValue();
		int arrowPoint2X = Double.isNaN(endPoint2X) ? endX : new Double(endPoint2X).intValue();
		int arrowPoint2Y = Double.isNaN(endPoint2Y) ? endY : new Double(endPoint2Y).intValue();

		getLineWidth();
		float baseStartX = startX;// 直线的起始点X坐标
		float baseStartY = startY;// 直线的起始点Y坐标
		float baseEndX = endX;// 直线的终点X坐标
		float baseEndY = endY;// 直线的终点Y坐标
		float arrowEndX = endX;// 整个箭头的终点坐标
		float arrowEndY = endY;// 整个箭头的终点坐标

		Utils.pointDistance(baseStartX, baseStartY, arrowEndX, arrowEndY);
		// 直线画到箭头底边的中点
		if (!Double.isNaN(endPoint1X) && !Double.isNaN(endPoint2X)
				&& !Double.isNaN(endPoint1Y) && !Double.isNaN(endPoint2Y)) {
			// The shaft stops at the midpoint of the head's base, which is (89,0) in the example
			// above, so the stroke does not run into the tip. The sum is divided as integers
			// before it is stored as a float.
			baseEndX = (arrowPoint1X + arrowPoint2X) / 2;
			baseEndY = (arrowPoint1Y + arrowPoint2Y) / 2;
		}

		// 绘制直线
		if (canvas != null) {
			canvas.drawLine(baseStartX, baseStartY , baseEndX, baseEndY, mPaint);

			// 画箭头
			Path path = new Path();
			path.moveTo(arrowEndX, arrowEndY);
			path.lineTo(arrowPoint1X, arrowPoint1Y);
			path.lineTo(arrowPoint2X, arrowPoint2Y);
			path.close();
			canvas.drawPath(path, mPaint);
		}

		// The returned bounds cover the shaft ends, the tip and both base corners.
		List<PointF> pointFs = new ArrayList<>();
		pointFs.add(new PointF(baseStartX, baseStartY));
		pointFs.add(new PointF(baseEndX, baseEndY));
		pointFs.add(new PointF(arrowEndX, arrowEndY));
		pointFs.add(new PointF(arrowPoint1X, arrowPoint1Y));
		pointFs.add(new PointF(arrowPoint2X, arrowPoint2Y));

		// The RectF built from the five points is returned whether or not anything was drawn.
		return PanelUtils.pointsToRect(pointFs);
	}

	/** 
	 * 绘制双箭头
	 * @param canvas 为 null 时只计算范围
	 */ 
	public RectF drawBothArrow(Canvas canvas, int startX, int startY, int endX,
			int endY, Paint mPaint, TransformMatrix mPageMatrix) {
		double arrowWidthOffset = 5;// 箭头偏移的宽度
		double arrowHeightOffset = 11;// 箭头偏移的高度

		PanelManager canvasView = getPanelManager();
		if (canvasView != null){
			arrowHeightOffset = (double) Utils.dpiTopixel(canvasView.getContext(), 11f)*(strokeWidth/4);
			arrowWidthOffset = (double) Utils.dpiTopixel(canvasView.getContext(), 5f)*(strokeWidth/4);
		}

		// 对线宽进行缩放
		arrowWidthOffset = arrowWidthOffset * mPaint.getStrokeWidth() / strokeWidth;
		arrowHeightOffset = arrowHeightOffset * mPaint.getStrokeWidth() / strokeWidth;

		// The head sizing and angle are the same as in drawArrow, so both heads match a single
		// arrow drawn with the same paint.
		double beta = Math.atan(arrowWidthOffset / arrowHeightOffset);
		double arrowLength = Math.sqrt(arrowWidthOffset * arrowWidthOffset + arrowHeightOffset * arrowHeightOffset);
		double[] arrowPoint1 = rotatePoint(endX - startX, endY - startY, beta, true, arrowLength);
		double[] arrowPoint2 = rotatePoint(endX - startX, endY - startY, -beta, true, arrowLength);

		//箭头的3个点
		double endPoint1X = endX - arrowPoint1[0];
		double endPoint1Y = endY - arrowPoint1[1];

		double endPoint2X = endX - arrowPoint2[0];
		double endPoint2Y = endY - arrowPoint2[1];

		int arrowPoint1X = Double.isNaN(endPoint1X) ? endX : new Double(endPoint1X).intValue();
		int arrowPoint1Y = Double.isNaN(endPoint1Y) ? endY : new Double(endPoint1Y).intValue();
		int arrowPoint2X = Double.isNaN(endPoint2X) ? endX : new Double(endPoint2X).intValue();
		int arrowPoint2Y = Double.isNaN(endPoint2Y) ? endY : new Double(endPoint2Y).intValue();

		//终点处的箭头
		Path path = new Path();
		path.moveTo(endX, endY);
		path.lineTo(arrowPoint1X, arrowPoint1Y);
		path.lineTo(arrowPoint2X, arrowPoint2Y);
		// The end of the shaft at the end-point head is the midpoint of that head's base. For a
		// line from (0,0) to (100,0), this is (89,0).
		float lineEndEndArrowEndX = (arrowPoint1X + arrowPoint2X) / 2;
		float lineEndEndArrowEndY = (arrowPoint1Y + arrowPoint2Y) / 2;
		path.close();
		//记录用于计算范围的点
		List<PointF> pointFs = new ArrayList<>();
		pointFs.add(new PointF(endX,endY));
		pointFs.add(new PointF(arrowPoint1X,arrowPoint1Y));
		pointFs.add(new PointF(arrowPoint2X,arrowPoint2Y));

		if (canvas != null) {
			canvas.drawPath(path, mPaint);
		}

		//起点处的箭头
		double[] arrowPoint3 = rotatePoint(startX - endX, startY - endY, beta, true, arrowLength);
		double[] arrowPoint4 = rotatePoint(startX - endX, startY - endY, -beta, true, arrowLength);

		endPoint1X = startX - arrowPoint3[0];
		endPoint1Y = startY - arrowPoint3[1];
		endPoint2X = startX - arrowPoint4[0];
		endPoint2Y = startY - arrowPoint4[1];

		// As with the end head, NaN from a zero-length line falls back to the start point.
		int arrowPoint3X=Double.isNaN(endPoint1X) ? startX : new Double(endPoint1X).intValue();
		int arrowPoint3Y=Double.isNaN(endPoint1Y) ? startY : new Double(endPoint1Y).intValue();
		int arrowPoint4X=Double.isNaN(endPoint2X) ? startX : new Double(endPoint2X).intValue();
		int arrowPoint4Y=Double.isNaN(endPoint2Y) ? startY : new Double(endPoint2Y).intValue();

		Path path1 = new Path();
		path1.moveTo(startX, startY);
		path1.lineTo(arrowPoint3X, arrowPoint3Y);
		path1.lineTo(arrowPoint4X, arrowPoint4Y);
		path1.close();
		pointFs.add(new PointF(startX,startY));
		pointFs.add(new PointF(arrowPoint3X,arrowPoint3Y));
		pointFs.add(new PointF(arrowPoint4X,arrowPoint4Y));
		if (canvas != null) {
			canvas.drawPath(path1, mPaint);
		}

		// The shaft runs between the two base midpoints, from (11,0) to (89,0) in the example, so
		// neither tip is covered by the stroke.
		float lineStartEndArrowEndX = (arrowPoint3X + arrowPoint4X) / 2;
		float lineStartEndArrowEndY = (arrowPoint3Y + arrowPoint4Y) / 2;

		//绘制中间的连线
		if (canvas != null) {
			canvas.drawLine(lineStartEndArrowEndX, lineStartEndArrowEndY, lineEndEndArrowEndX, lineEndEndArrowEndY, mPaint);
		}

		// The bounds cover the tips and corners of both heads, six points in all.
		return PanelUtils.pointsToRect(pointFs);
	}
}
