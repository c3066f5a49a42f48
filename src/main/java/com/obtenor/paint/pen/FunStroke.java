/*
 * Renders a variable-width pen stroke as a filled outline and handles its storage, transformation,
 * hit testing and eraser splitting. appendToPath samples input into points, and each point's angle
 * field serves as its width. buildSegment turns each pair of neighbouring points into a
 * four-corner quad: it stores a path and bounds on the first point of the pair and appends the
 * edge corners to controlBuffer. setRenderFlag then joins those corners, or the per-point paths,
 * into strokePath, which drawStroke fills. rebuildPoints must run before setRenderFlag, and
 * ensureBuilt runs both lazily while isActive is false, as readFrom and restore leave it when no
 * input is active.
 */
package com.obtenor.paint.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.curve.Curve3;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.gson.material.FunPenInfo;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.LeastSquareMethod;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FunStroke extends AbstractPen {
    /**
     * Static, so every instance shares it: drawSegmentWidth compares each incoming transform with
     * it and then copies that transform in, so it holds the last transform seen, not a fixed
     * identity.
     */
    private static TransformMatrix identityState = new TransformMatrix();
    /**
     * Static matrix cache: drawSegmentWidth stores the scale-and-offset matrix here when the
     * transform changes and reuses it while the transform stays the same.
     */
    private static Matrix scratchMatrix = new Matrix();

    /**
     * Selects the layout readFrom parses: 0 reads the layout with trailing key points, and any
     * other value reads the layout isValid writes. Defaults to 2.
     */
    private int mode = 2;

    /**
     * Left and right outline corners that buildSegment collects in point order and setRenderFlag
     * consumes; created lazily, so it is null until the first segment or rebuild.
     */
    private ControlBuffer controlBuffer = null;
    /**
     * Bounds of strokes with more than one point, set through updateBounds and handed out as a
     * copy by getBounds.
     */
    private Rect cachedBounds = new Rect();
    /**
     * Filled outline of the whole stroke, rebuilt by setRenderFlag and drawn by drawStroke; the
     * constructors and loaders set WINDING fill on it.
     */
    private Path strokePath = new Path();
    /**
     * Path around the newest segment; buildSegment rebuilds it once iFrom exceeds 1, from the
     * paths of nearby points plus the current one.
     */
    private Path tailPath = new Path();
    /**
     * Untransformed copies taken on the first transform call; every later call maps from these, so
     * each transform replaces the last instead of stacking on it.
     */
    private Path strokePathSrc = null;
    private Path tailPathSrc = null;
    /**
     * Bounds captured on the first transform call, which each call maps afresh.
     */
    private Rect boundsSnapshot = null;

    /**
     * Builds the quad between points iFrom and iTo. It stores the quad's path and bounds on the
     * iFrom point, records edge corners in controlBuffer and returns the widened bounds as the
     * dirty area. Corner state carries over in strokeState, so segments must be built in
     * increasing order from index 0; starting mid-stroke would reuse the corners of whatever
     * segment was built last.
     */
    private Rect buildSegment(int iFrom, int iTo, TransformMatrix tfMatrix, float strokeWidth) {
        StrokeState pFrom = this.points.get(iFrom);
        StrokeState pTo = this.points.get(iTo);
        Rect dirtyRect = new Rect();

        // strokeState is created on first use and carries corner coordinates from one call to the
        // next.
        if (strokeState == null)
            strokeState = new ThickLineShape();

        float x1 = pFrom.x;
        float y1 = pFrom.y;
        float x2 = pTo.x;
        float y2 = pTo.y;
        // A non-finite end point returns an empty dirty rect and leaves strokeState, the point's
        // path and controlBuffer untouched.
        if (Float.isNaN(x2) || Float.isNaN(y2)) {
            XLog.dbg("isNaN: " + x2 + ", " + y2);
            return dirtyRect;
        }

        // The points' angle values are the widths passed to lineCorners; without acceleration they
        // are scaled by 1.2, so a width of 5 becomes 6.
        boolean accelerate = useAccelerate;
        float w1;
        float w2;
        if (accelerate) {
            w1 = pFrom.angle;
            w2 = pTo.angle;
        } else {
            w1 = pFrom.angle * 1.2f;
            w2 = pTo.angle * 1.2f;
        }

        if (strokeState == null) {
            strokeState = new ThickLineShape();
        }

        // start corners of this segment
        float leftX;
        float leftY;
        float rightX;
        float rightY;
        // Later segments start at the end corners of the previous segment, kept in strokeState, so
        // neighbouring quads share an edge. The first segment computes its own start corners,
        // where index 1 is left and index 0 is right.
        if (iFrom > 0) {
            rightX = strokeState.lastRightX;
            leftX = strokeState.lastLeftX;
            rightY = strokeState.lastRightY;
            leftY = strokeState.lastLeftY;
        } else {
            List<PointF> corners = ThickLineShape.lineCorners(x1, y1, x2, y2, w1, w2);
            leftX = corners.get(1).x;
            strokeState.lastLeftX = leftX;
            leftY = strokeState.lastLeftY = corners.get(1).y;
            rightX = strokeState.lastRightX = corners.get(0).x;
            rightY = strokeState.lastRightY = corners.get(0).y;
        }

        Vector2 startV = new Vector2(leftX, leftY);
        Vector2 endV = new Vector2(rightX, rightY);

        // end corners of this segment
        float endLeftX;
        float endLeftY;
        float endRightX;
        float endRightY;
        // Points closer than 0.1 give no usable direction, so the segment reuses the previous end
        // corners and collapses onto them.
        if (Utils.pointDistanceC(pFrom, pTo) < 0.1D) {
            endLeftX = strokeState.lastLeftX;
            endLeftY = strokeState.lastLeftY;
            endRightX = strokeState.lastRightX;
            endRightY = strokeState.lastRightY;
        } else {
            List<PointF> corners = ThickLineShape.lineCorners(x1, y1, x2, y2, w1, w2);
            // Corners 2 and 3 are the end-left and end-right corners; any non-finite coordinate
            // falls back to the matching coordinate of pTo.
            endLeftX = corners.get(2).x;
            endLeftY = corners.get(2).y;
            endRightX = corners.get(3).x;
            endRightY = corners.get(3).y;
            if (Float.isNaN(endLeftX) || Float.isInfinite(endLeftX)) {
                endLeftX = pTo.x;
            }

            if (Float.isNaN(endLeftY) || Float.isInfinite(endLeftY)) {
                endLeftY = pTo.y;
            }

            if (Float.isNaN(endRightX) || Float.isInfinite(endRightX)) {
                endRightX = pTo.x;
            }

            if (Float.isNaN(endRightY) || Float.isInfinite(endRightY)) {
                endRightY = pTo.y;
            }
        }

        // Head taper step v: with acceleration it is 0.1 times the stroke width, so width 3 gives
        // 0.3, and any width above 4 uses a fixed 0.2; without acceleration it is 0.1.
        float v;
        if (accelerate) {
            v = 0.4F * strokeWidth / 4.0F;
            if (strokeWidth > 4.0F || strokeWidth > 6.0F) {
                v = 0.2F;
            }
        } else {
            v = 0.1F;
        }

        if (iFrom == 0) {
            if (accelerate) {
                // pull the start corners towards their center to taper the stroke head
                float centerX = (leftX + rightX) / 2.0F;
                float centerY = (leftY + rightY) / 2.0F;
                // Each coordinate moves v toward the centre and is clamped so it never crosses it.
                // Example: leftX 10, rightX 12 and v 0.3 give centre 11, leftX 10.3 and rightX
                // 11.7; a v larger than half the gap puts both on 11, giving a pointed head.
                if (leftX > centerX) {
                    leftX -= v;
                    if (leftX < centerX) {
                        leftX = centerX;
                    }
                } else {
                    leftX += v;
                    if (leftX > centerX) {
                        leftX = centerX;
                    }
                }

                if (rightX > centerX) {
                    rightX -= v;
                    if (rightX < centerX) {
                        rightX = centerX;
                    }
                } else {
                    rightX += v;
                    if (rightX > centerX) {
                        rightX = centerX;
                    }
                }

                if (leftY > centerY) {
                    leftY -= v;
                    if (leftY < centerY) {
                        leftY = centerY;
                    }
                } else {
                    leftY += v;
                    if (leftY > centerY) {
                        leftY = centerY;
                    }
                }

                if (rightY > centerY) {
                    rightY -= v;
                    if (rightY < centerY) {
                        rightY = centerY;
                    }
                } else {
                    rightY += v;
                    if (rightY > centerY) {
                        rightY = centerY;
                    }
                }
            }

            strokeState.startRightX = rightX;
            strokeState.startRightY = rightY;
            strokeState.startLeftX = leftX;
            strokeState.startLeftY = leftY;
        } else {
            // For later segments the start corners come from startLeft and startRight, which the
            // previous call set equal to its end corners.
            endV.offsetX = strokeState.lastRightX;
            startV.offsetX = strokeState.lastLeftX;
            endV.offsetY = strokeState.lastRightY;
            startV.offsetY = strokeState.lastLeftY;
            rightX = strokeState.startRightX;
            leftX = strokeState.startLeftX;
            rightY = strokeState.startRightY;
            leftY = strokeState.startLeftY;
        }
        // Saves this segment's end corners as both the last and the start corners for the next
        // call in sequence.
        strokeState.lastLeftX = endLeftX;
        strokeState.lastLeftY = endLeftY;
        strokeState.lastRightX = endRightX;
        strokeState.lastRightY = endRightY;
        strokeState.startLeftX = endLeftX;
        strokeState.startRightX = endRightX;
        strokeState.startLeftY = endLeftY;
        strokeState.startRightY = endRightY;

        // Bounds of the four corners, truncated to int and stored on the from point; hitTest and
        // setRenderFlag read these per-point bounds.
        pFrom.bounds.set(boundingRect((int) leftX, (int) leftY, (int) rightX, (int) rightY, (int) endRightX, (int) endRightY, (int) endLeftX, (int) endLeftY));
        if (controlBuffer == null) {
            controlBuffer = new ControlBuffer();
        }

        ControlBuffer cbuf = controlBuffer;
        // The first segment adds both its start and end corners and each later one adds only its
        // end corners. Once segments 0 to n-2 are built, each edge list therefore holds exactly
        // one entry per point.
        if (iFrom == 0) {
            cbuf.leftPoints.add(new PointF(leftX, leftY));
            cbuf.rightPoints.add(new PointF(rightX, rightY));
            cbuf.leftPoints.add(new PointF(endLeftX, endLeftY));
            cbuf.rightPoints.add(new PointF(endRightX, endRightY));
        } else {
            cbuf.leftPoints.add(new PointF(endLeftX, endLeftY));
            cbuf.rightPoints.add(new PointF(endRightX, endRightY));
        }

        int pc = this.points.size();
        float[][] corners2 = new float[][]{{leftX, leftY}, {rightX, rightY}, {endRightX, endRightY}, {endLeftX, endLeftY}};
        List<Vector2> vl = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            Vector2 v2 = new Vector2(corners2[i][0], corners2[i][1]);
            vl.add(v2);
        }

        // Corners are traced in the order Utils.clockwiseSortIntPoints returns, not in the left
        // and right order in which they were computed.
        Vector2[] verts = Utils.clockwiseSortIntPoints(vl);
        float[][] orderedC = new float[][] {
                {verts[0].offsetX, verts[0].offsetY}, {verts[1].offsetX, verts[1].offsetY}, {verts[2].offsetX, verts[2].offsetY}, {verts[3].offsetX, verts[3].offsetY}
        };

        if (pFrom.path == null) {
            pFrom.path = newPath();
        } else {
            pFrom.path.reset();
        }

        if (pFrom.path == null) {
            pFrom.path = new Path();
        }

        // On a pad the first segment gets a cubic cap through the start corners instead of a
        // straight quad.
        if (iFrom == 0 && PaintView.isPad()) {
            pFrom.path.moveTo(endRightX, rightY);
            pFrom.path.cubicTo(rightX, rightY, leftX, leftY, endLeftX, endLeftY);
            pFrom.path.lineTo(endRightX, endRightY);
        } else {
            // The quad is straight while input is active or when the segment does not end at the
            // last point; the final segment of a finished stroke uses a cubic through the sorted
            // corners instead.
            if (isInputActive() || iTo != pc - 1) {
                pFrom.path.moveTo(orderedC[0][0], orderedC[0][1]);
                pFrom.path.lineTo(orderedC[1][0], orderedC[1][1]);
                pFrom.path.lineTo(orderedC[2][0], orderedC[2][1]);
                pFrom.path.lineTo(orderedC[3][0], orderedC[3][1]);
            } else {
                pFrom.path.moveTo(orderedC[0][0], orderedC[0][1]);
                pFrom.path.cubicTo(orderedC[1][0], orderedC[1][1], orderedC[2][0], orderedC[2][1], orderedC[3][0], orderedC[3][1]);
                pFrom.path.close();
            }
        }

        pFrom.path.close();
        // With fewer than 10 points tailPath is the last point's path. Otherwise it collects the
        // paths of points from index max(5, pc - 10) onward that lie within getScale() of the from
        // point but more than 1 away: pc 30 scans 20 to 29 and pc 12 scans 5 to 11. The current
        // segment's path is appended either way.
        if (iFrom > 1) {
            this.tailPath.reset();
            StrokeState p0 = this.points.get(0);
            if (pc < 10) {
                Path p = (this.points.get(this.points.size() - 1)).path;
                if (p != null) {
                    this.tailPath.addPath(p);
                }
            } else {
                int fromIndex = 5;
                if (5 < pc - 10) {
                    fromIndex = pc - 10;
                }

                for (int i = fromIndex; i < pc; ++i) {
                    StrokeState near = this.points.get(i);
                    float distance = (float) Utils.pointDistanceC(near, pFrom);
                    if (distance < this.getScale()) {
                        Path p = near.path;
                        if (p != null && distance > 1.0F) {
                            this.tailPath.addPath(p);
                        }
                    }
                }
            }

            this.tailPath.addPath(pFrom.path);
        }

        // Widths under 3 become 2 before PanelUtils.rectAddWidth is applied; after truncation, 2.5
        // passes 2 and 7.8 passes 7.
        if (strokeWidth < 3.0F)
            strokeWidth = 2.0F;

        int boundsWidth = (int) strokeWidth;
        PanelUtils.rectAddWidth(pFrom.bounds, boundsWidth);
        dirtyRect.set(pFrom.bounds);

        return dirtyRect;
    }

    /**
     * Point-in-region test on the point's model coordinates truncated to int, used by overlaps.
     */
    private boolean regionContains(StrokeState p, Region region) {
        int x = (int) p.x;
        int y = (int) p.y;
        return region.contains(x, y);
    }

    /**
     * Single place where segment and draw paths are allocated.
     */
    static Path newPath() {
        return new Path();
    }

    /**
     * Builds a paint from the given pen info through Pen.createPaint.
     */
    public Paint createPaint(PenInfo info) {
        return Pen.createPaint(info);
    }

    /**
     * Point-in-rect test on truncated model coordinates, used when splitStroke samples curves
     * against the erased area.
     */
    private boolean rectContainsPoint(StrokeState p, Rect rect) {
        int x = (int) p.x;
        int y = (int) p.y;
        return rect.contains(x, y);
    }

    /**
     * Axis-aligned bounds of four integer points, taking the min and max of x and y separately.
     * Example: (2,5), (8,1), (6,9) and (0,4) give left 0, top 1, right 8 and bottom 9.
     */
    private Rect boundingRect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        Rect bounding = new Rect();
        if (x1 < x2) {
            bounding.left = x1;
            bounding.right = x2;
        } else {
            bounding.left = x2;
            bounding.right = x1;
        }

        if (x2 < bounding.left) {
            bounding.left = x2;
        }

        if (x2 > bounding.right) {
            bounding.right = x2;
        }

        if (x3 < bounding.left) {
            bounding.left = x3;
        }

        if (x3 > bounding.right) {
            bounding.right = x3;
        }

        if (x4 < bounding.left) {
            bounding.left = x4;
        }

        if (x4 > bounding.right) {
            bounding.right = x4;
        }

        if (y1 < y2) {
            bounding.top = y1;
            bounding.bottom = y2;
        } else {
            bounding.top = y2;
            bounding.bottom = y1;
        }

        if (y2 < bounding.top) {
            bounding.top = y2;
        }

        if (y2 > bounding.bottom) {
            bounding.bottom = y2;
        }

        if (y3 < bounding.top) {
            bounding.top = y3;
        }

        if (y3 > bounding.bottom) {
            bounding.bottom = y3;
        }

        if (y4 < bounding.top) {
            bounding.top = y4;
        }

        if (y4 > bounding.bottom) {
            bounding.bottom = y4;
        }

        return bounding;
    }

    /**
     * Rebuilds every segment from the stored points, starting from empty edge lists so corners are
     * not appended twice. It marks the stroke active, gives the first point a minimum width, then
     * builds segments 0-1, 1-2 and so on. The final iteration passes nextIndex equal to the point
     * count, which drawSegmentWidth rejects with an empty rect.
     */
    private synchronized void rebuildPoints() {
        if (controlBuffer == null) {
            controlBuffer = new ControlBuffer();
        }

        if (controlBuffer != null) {
            if (controlBuffer.leftPoints != null)
                controlBuffer.leftPoints.clear();

            if (controlBuffer.rightPoints != null)
                controlBuffer.rightPoints.clear();
        }

        this.isActive = true;
        int pc = this.points.size();
        if (pc <= 0)
            return;

        StrokeState p = this.points.get(0);
        float scale = this.getScale();
        float angle = scale / 2.0F;
        // A first point narrower than half the scale gets AbstractPen.scaleByPressure(getScale())
        // as its width; with scale 6, any width under 3 is replaced.
        if (p.angle < angle) {
            p.angle = AbstractPen.scaleByPressure(this.getScale());
        }

        p.strokeIndex = 0;
        p.colorIndex = 1;
        TransformMatrix tf = new TransformMatrix();

        for (int j = 0; j < pc; ++j) {
            int nextIndex = j + 1;
            this.drawSegmentWidth(null, j, nextIndex, tf, scale);
        }

    }

    /**
     * Writes 12 bytes per point (x, y and angle as floats via Utils.floatToByte), buffered in
     * memory and written to the sink in one call; restore and readFrom read points in this form.
     */
    private void writePoints(OutputSink outFile) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (StrokeState p : this.points) {
            bos.write(Utils.floatToByte(p.x));
            bos.write(Utils.floatToByte(p.y));
            bos.write(Utils.floatToByte(p.angle));
        }

        outFile.write(bos.toByteArray());
    }

    @Override
    public void setPenType(PanelManager.PenType penType) {
        // Nite writer pens get alpha 120 and all others 255. readFrom and restore call this before
        // storing the loaded alpha, so the loaded value wins.
        this.penType = penType;
        if (isNiteWriterPen()) {
            this.penInfo.alpha = 120;
        } else {
            this.penInfo.alpha = 255;
        }
    }

    @Override
    public String validate(OutputSink outFile) throws IOException {
        Utils.writeToStream(getPenAlpha(), outFile);
        Utils.writeToStream(this.getScale(), outFile);
        Utils.writeToStream(this.getLayer(), outFile);
        Utils.writeToStream(this.points.size(), outFile);
        this.writePoints(outFile);
        if (this.pageIndex == 0) {
            this.pageIndex = Material.generateId(panelManager);
        }

        Utils.writeToStream(this.pageIndex, outFile);
        Utils.writeToStream(17, outFile);
        Utils.writeToStream(this.index, outFile);
        Utils.writeToStream(this.count, outFile);
        return "1";
    }

    /**
     * Unlike the three-argument constructor, sets no pen info or page id here.
     */
    public FunStroke(Context context, PanelManager panelManager) {
        super(context, panelManager);
        this.strokePath.setFillType(Path.FillType.WINDING);
    }

    @Override
    public boolean isValid(OutputSink outFile) throws IOException {
        this.ensureBuilt();
        int mode = this.getMode();
        outFile.write(Utils.intToByteArray(mode));
        outFile.write(Utils.intToByteArray(this.points.size()));
        outFile.write(Utils.intToByteArray(this.getLayer()));
        outFile.write(Utils.floatToByte(this.getScale()));
        outFile.write(Utils.intToByteArray(this.getPenAlpha()));
        this.writePoints(outFile);
        return true;
    }

    @Override
    protected Rect drawSegment(Canvas canvas, int iFrom, int iTo, Paint brush, TransformMatrix tfMatrix) {
        Rect dirtyRect = new Rect();

        while (true) {
            ++iFrom;
            if (iFrom > iTo)
                return dirtyRect;

            Rect segmentRect = this.drawSegmentAt(canvas, iFrom, this.createPaint(), tfMatrix);
            dirtyRect.union(segmentRect);
        }
    }

    @Override
    protected Rect drawSegmentWidth(Canvas canvas, int iFrom, int iTo, TransformMatrix tfMatrix, float strokeWidth) {
        Rect dirtyRect = new Rect();
        int pc = this.points.size();
        if (iFrom < pc && iTo < pc) {
            StrokeState pFrom = this.points.get(iFrom);
            StrokeState pTo = this.points.get(iTo);
            Matrix m;
            float scaleFactor;
            // The matrix is recomputed only when the transform differs from the one any instance
            // saw last; otherwise the cached scratchMatrix is copied.
            if (!tfMatrix.equals(identityState)) {
                scaleFactor = tfMatrix.scaleX;
                m = new Matrix();
                float scaleY = tfMatrix.scaleY;
                float dx = tfMatrix.offsetX;
                float dy = tfMatrix.offsetY;
                RectF compensation = new RectF();
                Rect bounds = this.getBounds();
                compensation.left = (float) bounds.left * scaleFactor - (float) bounds.left - dx;
                compensation.top = (float) bounds.top * scaleY - (float) bounds.top - dy;
                m.setTranslate(compensation.left, compensation.top);
                m.preScale(scaleFactor, scaleY, (float) bounds.left, (float) bounds.top);
                scratchMatrix.set(m);
            } else {
                scaleFactor = tfMatrix.scaleX;
                m = new Matrix();
                m.set(scratchMatrix);
            }

            // Remembers this transform for the next comparison, shared by all instances because
            // identityState is static.
            identityState.copyFrom(tfMatrix);
            this.createPaint(this.penInfo);
            Rect segmentRect = this.buildSegment(iFrom, iTo, tfMatrix, strokeWidth);
            dirtyRect.set(segmentRect);
        }

        return dirtyRect;
    }

    @Override
    protected void appendToPath(float velocity, StrokeState strokeA) {
        float scale = this.getScale();
        PaintView.isPad();
        float step = 0.8F;
        float factor = 1.0F;
        if (velocity < 5.0F) {
            factor = 1.0F;
        } else if (velocity < 8.0F) {
            factor = 0.5F;
        } else if (velocity < 10.0F) {
            factor = 1.0F / (velocity / 5.0F);
        } else if (velocity < 30.0F) {
            factor = 1.0F / (velocity / 7.0F);
            factor *= scale > 5.9F ? 0.8F : 1.0F;
        } else {
            factor = 1.0F / (velocity / 8.0F);
            factor *= scale > 5.9F ? 0.7F : 1.0F;
        }

        List<StrokeState> targetList = new ArrayList<>();
        float prevX = Float.NaN;
        float prevY = Float.NaN;
        int pointsCount = this.points.size();
        StrokeState prevPointSmoothed;
        // With more than one point the newest point seeds the duplicate filter; with one point
        // prevX stays NaN, so the first sample is always kept.
        if (pointsCount > 1) {
            prevPointSmoothed = this.points.get(this.points.size() - 1);
            prevX = prevPointSmoothed.x;
            prevY = prevPointSmoothed.y;
        }

        float flat = 0.2f;
        if (scale > 4) {
            flat = 0.3f;
        }

        // the faster the movement, the finer the sampling step
        if (!(velocity < 2.0f)) {
            step = velocity < 4.0f ? 0.5f : flat;
        }

        float start;
        // A single-point stroke starts sampling at 0.01 rather than 0.
        if (this.points.size() == 1) {
            start = 0.01F;
        } else {
            start = 0.0F;
        }
        StrokeState lastPoint = this.points.get(this.points.size() - 1);

        for (float i = start; i <= 1.0001D; i += step) {
            StrokeState newStroke = smoother.evaluate(i);
            float dx = newStroke.x - prevX;
            float dy = newStroke.y - prevY;
            // A sample is dropped only when it moved less than 0.1 on both axes from the last kept
            // one; the smoother is then told how many samples were kept.
            if (!(Math.abs(dx) < 0.1F) || !(Math.abs(dy) < 0.1F) || Float.isNaN(prevX)) {
                prevX = newStroke.x;
                prevY = newStroke.y;
                targetList.add(newStroke);
            }
        }

        this.smoother.setSegments(targetList.size());

        for (StrokeState p : targetList) {
            this.points.add(p);
        }
    }

    @Override
    public Rect appendInterpolated(Canvas canvas, float fromX, float fromY, float toX, float toY) {
        Rect dirtyRect = super.appendInterpolated(canvas, fromX, fromY, toX, toY);
        return dirtyRect;
    }

    @Override
    public void transform(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float[] pts = new float[2];
        if (this.boundsSnapshot == null) {
            this.boundsSnapshot = this.getBounds();
        }

        if (this.strokePathSrc == null) {
            this.strokePathSrc = new Path(this.strokePath);
        }

        Rect currRect = new Rect(this.boundsSnapshot);
        this.strokePathSrc.transform(matrix, this.strokePath);
        if (this.tailPathSrc == null) {
            this.tailPathSrc = new Path(this.tailPath);
        }

        this.tailPathSrc.transform(matrix, this.tailPath);
        RectF currRectF = PanelUtils.rect2RectF(currRect);
        matrix.mapRect(currRectF);
        this.updateBounds(PanelUtils.rectF2Rect(currRectF));

        for (StrokeState next : this.points) {
            // The first time a point is seen, its position, width and bounds are stashed in its
            // pressure, size, threshold and dirtyRect fields and it is locked, so those fields
            // keep the originals from then on.
            if (!next.isLocked()) {
                next.pressure = next.x;
                next.size = next.y;
                next.threshold = next.angle;
                next.dirtyRect = new Rect(next.bounds);
                next.setLocked(true);
            }

            pts[0] = next.pressure;
            pts[1] = next.size;
            matrix.mapPoints(pts);
            next.x = pts[0];
            next.y = pts[1];
            // Width is mapped with mapRadius, so a uniform scale of 2 turns width 3 into 6.
            next.angle = matrix.mapRadius(next.threshold);
            RectF newF = PanelUtils.rect2RectF(next.dirtyRect);
            matrix.mapRect(newF);
            next.bounds = PanelUtils.rectF2Rect(newF);
        }

    }

    @Override
    public void setRenderFlag(boolean purge) {
        Rect dirtyRect = new Rect();
        this.strokePath.rewind();
        int pointsCount = this.points.size();
        if (pointsCount == 1) {
            return;
        }

        ControlBuffer buf = this.controlBuffer;
        if (buf == null) {
            this.controlBuffer = new ControlBuffer();
        }

        if (PaintView.isPad()) {
            List<PointF> leftArr = new ArrayList<>(buf.leftPoints);
            int pointsCount1 = leftArr.size();
            int count = this.points.size();
            int removedIdx = -1;
            // With purge and fewer than 10 points, tiny trailing movement is trimmed. Distances
            // are summed from the end backwards over indices above depth = min(count / 2, 2), and
            // removedIdx ends one below the last index reached while the total is under 1.
            // Example: count 6, depth 2 and gaps 0.3, 0.4 and 0.5 from the end give totals 0.3,
            // 0.7 and 1.2, so removedIdx is 3.
            if (purge && count < 10) {
                int depth = Math.min(count / 2, 2);
                float totalDistance = 0.0F;

                for (int i = count - 1; i > depth; --i) {
                    StrokeState p0 = this.points.get(i);
                    totalDistance = (float) ((double) totalDistance + Utils.pointDistanceC(p0, this.points.get(i - 1)));
                    if (totalDistance < 1.0F) {
                        removedIdx = i - 1;
                        if (totalDistance > 1.0F) {
                            break;
                        }
                    }
                }
            }

            // replacement tip corners for the end of the stroke
            float finalX1;
            float finalY1;
            float finalX2;
            float finalY2;
            // When trimming, the tip is rebuilt from the removed point toward the last point,
            // narrowing to 0.8 of its width; non-finite corners fall back to the last point's
            // coordinates.
            if (removedIdx > 0) {
                StrokeState removed = this.points.get(removedIdx);
                StrokeState finalV = this.points.get(count - 1);
                float finalX = finalV.x;
                float finalY = finalV.y;
                if (count - removedIdx > 7) {
                    PathPrediction pp = new PathPrediction();
                    int pridx = removedIdx - 7;
                    if (pridx > 0) {
                        StrokeState prv = this.points.get(pridx);
                        long t = Utils.currentTime();
                        MotionEvent event = MotionEvent.obtain(t, t, 0, prv.x, prv.y, 0);
                        pp.onTouch(this.panelManager, event);

                        for (int i = pridx + 1; i < count; ++i) {
                            StrokeState next = this.points.get(i);
                            MotionEvent event1 = MotionEvent.obtain(t, t, 2, next.x, next.y, 0);
                            pp.onTouch(this.panelManager, event1);
                        }

                        if (pp.isHasPrediction()) {
                            finalX = pp.getTargetX();
                            finalY = pp.getTargetY();
                            if (Float.isNaN(finalX) || Float.isInfinite(finalX)) {
                                finalX = finalV.x;
                            }

                            if (Float.isNaN(finalY) || Float.isInfinite(finalY)) {
                                finalY = finalV.y;
                            }
                        }
                    }
                }

                // Raises the last point's width to at least 0.3 of the scale, which is 1.8 for
                // scale 6.
                if (finalV.angle < this.getScale() * 0.3F) {
                    finalV.angle = this.getScale() * 0.3F;
                }

                float x1 = removed.x;
                float y1 = removed.y;
                float w1 = removed.angle;
                List<PointF> corners = ThickLineShape.lineCorners(x1, y1, finalX, finalY, w1, w1 * 0.8F);
                finalX1 = corners.get(2).x;
                finalY1 = corners.get(2).y;
                if (Float.isNaN(finalX1) || Float.isInfinite(finalX1)) {
                    finalX1 = finalV.x;
                }

                if (Float.isNaN(finalY1) || Float.isInfinite(finalY1)) {
                    finalY1 = finalV.y;
                }

                finalX2 = corners.get(3).x;
                finalY2 = corners.get(3).y;
                if (Float.isNaN(finalX2) || Float.isInfinite(finalX2)) {
                    finalX2 = finalV.x;
                }

                if (Float.isNaN(finalY2) || Float.isInfinite(finalY2)) {
                    finalY2 = finalV.y;
                }
            } else {
                // Without trimming these values are never read, because both edge loops use them
                // only when removedIdx > 0.
                finalY2 = 0.0F;
                finalX1 = 0.0F;
                finalY1 = 0.0F;
                finalX2 = 0.0F;
            }

            float xCache = 0.0F;
            float yCache = 0.0F;

            // left edge, from the start to the end of the stroke
            for (int i = 0; i < pointsCount1; ++i) {
                PointF pi = leftArr.get(i);
                if (pi != null) {
                    if (i == 0) {
                        this.strokePath.moveTo(pi.x, pi.y);
                        buf.lastX = buf.firstX = pi.x;
                        buf.lastY = buf.firstY = pi.y;
                    } else {
                        if (removedIdx > 0 && i >= removedIdx && i != pointsCount1 - 1) {
                            continue;
                        }

                        if (pointsCount1 - 1 == i && removedIdx > 0) {
                            pi.x = finalX1;
                            pi.y = finalY1;
                        }

                        float px = pi.x;
                        buf.ctrlX1 = (px - xCache) * 0.1F + xCache;
                        float py = pi.y;
                        buf.ctrlY1 = yCache + (py - yCache) * 0.1F;
                        buf.ctrlX2 = xCache + (px - xCache) * 0.5F;
                        buf.ctrlY2 = yCache + (py - yCache) * 0.5F;

                        this.strokePath.quadTo(buf.ctrlX1, buf.ctrlY1, buf.ctrlX2, buf.ctrlY2);
                    }

                    xCache = pi.x;
                    yCache = pi.y;
                }
            }

            // right edge, back from the end to the start of the stroke
            List<PointF> rightArr = new ArrayList<>(buf.rightPoints);
            int lastIndex = rightArr.size() - 1;

            // xCache still holds the last left corner, so the first right-edge curve bridges
            // across the tip. The corner at index 0 ends exactly on the start-right corner instead
            // of halfway, bringing the outline back to where it began.
            for (int i = lastIndex; i >= 0; --i) {
                PointF pi = rightArr.get(i);
                if (pi != null) {
                    if (lastIndex == i && removedIdx > 0) {
                        pi.x = finalX2;
                        pi.y = finalY2;
                    }

                    // When trimming, the same indices as on the left edge are skipped, so both
                    // edges cover the same span.
                    if (removedIdx <= 0 || i < removedIdx || i == lastIndex) {
                        float px = pi.x;
                        buf.ctrlX1 = (px - xCache) * 0.1F + xCache;
                        float py = pi.y;
                        buf.ctrlY1 = yCache + (py - yCache) * 0.1F;
                        if (i == 0) {
                            buf.ctrlX2 = px;
                            buf.ctrlY2 = py;
                        } else {
                            buf.ctrlX2 = xCache + (px - xCache) * 0.5F;
                            buf.ctrlY2 = yCache + (py - yCache) * 0.5F;
                        }

                        this.strokePath.quadTo(buf.ctrlX1, buf.ctrlY1, buf.ctrlX2, buf.ctrlY2);
                        xCache = pi.x;
                        yCache = pi.y;
                    }
                }
            }

            this.strokePath.close();
            // Purge unions every point's bounds into the new stroke bounds and empties the corner
            // lists, so another pad pass needs rebuildPoints first.
            if (purge) {
                for (int j = 0; j < this.points.size(); ++j) {
                    StrokeState point = this.points.get(j);
                    dirtyRect.union(point.bounds);
                    Path p = point.path;
                    if (p != null)
                        releasePath(p);
                }

                buf.leftPoints.clear();
                buf.rightPoints.clear();
            }
        } else {
            // Non-pad devices use the per-point quads from buildSegment directly instead of a
            // smoothed outline.
            for (int i = 0; i < pointsCount; ++i) {
                StrokeState point = this.points.get(i);
                dirtyRect.union(point.bounds);
                Path p = point.path;
                if (p != null) {
                    this.strokePath.addPath(p);
                    releasePath(point.path);
                }
            }
        }

        // The stroke bounds become the union of the point bounds collected above.
        updateBounds(dirtyRect);
    }

    @Override
    public boolean touchesRect(Rect rect) {
        if (this.points.size() == 1) {
            StrokeState p = this.points.get(0);
            return rect.contains((int) p.x, (int) p.y);
        }
        return rect.contains(this.getBounds());
    }

    static void releasePath(Path p) {
    }

    @Override
    public boolean collectSelected(Rect matchRect, Rect boundsOverride, List<Pen> outArray, List<Action> actions) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, TransformMatrix tfMatrix) {
        this.drawStroke(canvas, tfMatrix, true);
    }

    @Override
    public void release() {
        if (this.strokePath == null) {
            return;
        }

        this.strokePath.reset();
    }

    /**
     * Builds segments and then the outline only while isActive is false. The order matters because
     * setRenderFlag reads the corners that rebuildPoints collects.
     */
    public void ensureBuilt() {
        if (!this.isActive) {
            this.rebuildPoints();
            this.setRenderFlag(true);
            this.isActive = true;
        }

    }

    @Override
    public int getLayer() {
        return this.penInfo.color;
    }

    /**
     * Draws nothing when the point list is null or empty, and builds the stroke first if needed. A
     * lone point is drawn at its screen position as a filled circle of radius width times scaleX,
     * at least 1. Longer strokes fill a transformed copy of strokePath, so the cached outline
     * stays in model coordinates.
     */
    public void drawStroke(Canvas canvas, TransformMatrix tfMatrix, boolean draw) {
        if (this.points == null) {
            return;
        }

        List<StrokeState> points1 = this.points;
        int pointsCount = points1.size();
        if (pointsCount < 1) {
            return;
        }

        this.ensureBuilt();
        Paint paint = this.createPaint(this.penInfo);
        TransformMatrix matrix = new TransformMatrix(tfMatrix);
        if (this.points.size() == 1) {
            this.createPaint().setStyle(Paint.Style.FILL);
            StrokeState p = this.points.get(0);
            paint.setStyle(Paint.Style.FILL);
            float w = p.angle * matrix.scaleX;
            if (w < 1.0F) {
                w = 1.0F;
            }

            canvas.drawCircle(this.panelManager.toScreenPosX(p.x, matrix), this.panelManager.toScreenPosY(p.y, matrix), w, paint);
        } else {
            // Same mapping as in drawSegmentWidth: x becomes x * scaleX - offsetX, because the
            // compensation cancels the scaling pivot.
            paint.setAlpha(this.getPenAlpha());
            float scaleFactor = matrix.scaleX;
            Matrix m = new Matrix();
            float scaleY = matrix.scaleY;
            float dx = matrix.offsetX;
            float dy = matrix.offsetY;
            RectF compensation = new RectF();
            Rect bounds = this.getBounds();
            compensation.left = (float) bounds.left * scaleFactor - (float) bounds.left - dx;
            compensation.top = (float) bounds.top * scaleY - (float) bounds.top - dy;
            m.setTranslate(compensation.left, compensation.top);
            m.preScale(scaleFactor, scaleY, (float) bounds.left, (float) bounds.top);
            paint.setStyle(fillStyle);
            Path p = newPath();
            p.set(this.strokePath);
            p.transform(m);
            p.setFillType(Path.FillType.WINDING);
            canvas.drawPath(p, paint);
            releasePath(p);
        }

    }

    @Override
    public int getPointCount() {
        return this.points.size();
    }

    public int getMode() {
        return this.mode;
    }

    @Override
    public boolean overlaps(Region region) {
        int pc = this.points.size();
        List<StrokeState> points = this.points;
        if (points.size() == 0) {
            return false;
        } else {
            StrokeState pv = points.get(0);

            for (int i = 0; i < pc; ++i) {
                StrokeState p = points.get(i);
                if (this.regionContains(p, region)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public boolean fillRegion(PanelManager panelManager, Region region) {
        region.getBounds();
        // number of misses tolerated before giving up
        int accumulator;
        if (this.points.size() > 5) {
            accumulator = 2;
        } else {
            accumulator = 0;
        }

        for (StrokeState p : this.points) {
            int x = (int) panelManager.toScreenPosX(p.x);
            int y = (int) panelManager.toScreenPosY(p.y);
            boolean result = region.contains(x, y);
            if (result) {
                return true;
            }

            if (!result && accumulator-- == 0) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean hitTest(float xLeft, float yTop, float xBottom, float yBottom) {
        int left = (int) xLeft;
        int top = (int) yTop;
        int right = (int) xBottom;
        int bottom = (int) yBottom;
        Rect touchRect = new Rect();
        if (left < right) {
            touchRect.left = left;
            touchRect.right = right;
        } else {
            touchRect.left = right;
            touchRect.right = left;
        }

        if (top < bottom) {
            touchRect.top = top;
            touchRect.bottom = bottom;
        } else {
            touchRect.top = bottom;
            touchRect.bottom = top;
        }

        for (StrokeState p : this.points) {
            Rect pb = p.bounds;
            if (pb != null) {
                boolean hasRect = touchRect.intersect(pb);
                if (hasRect || touchRect.contains(p.bounds)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Must be set before readFrom, which picks its layout from this value.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Splits the stroke around an erased area and adds a new FunPen to outArray for each surviving
     * piece. Returns whether the stroke touched the area at all. The area is boundsOverride grown
     * to include touchedRect, which modifies the caller's rect. Each segment crossing the area
     * ends the current piece. The next piece starts from the first sampled point outside the area,
     * which is carried between iterations in curveRemained.
     */
    public boolean splitStroke(Rect touchedRect, Rect boundsOverride, Region refRegion, List<Pen> outArray, List<Action> actions, boolean flag, int xOffset, int yOffset) {
        int pc = this.points.size();
        if (pc == 0) {
            return false;
        }

        List<StrokeState> points1 = this.points;
        StrokeState pThis = points1.get(0);
        Rect touchRectFinal = new Rect(boundsOverride);
        boundsOverride.union(touchedRect);
        int lastSplitTo;
        // If the first point, after subtracting the offsets, lies inside refRegion, the stroke
        // starts erased: the next piece can begin at index 1 at the earliest, and the stroke
        // counts as collided.
        if (refRegion.contains((int) (pThis.x - xOffset), (int) (pThis.y - yOffset))) {
            lastSplitTo = 1;
        } else {
            lastSplitTo = 0;
        }
        boolean collided = lastSplitTo != 0;

        Rect curveRect = new Rect();
        StrokeState curveRemained = null;

        for (int j = 1; j < pc; ++j) {
            StrokeState pTo = points1.get(j);
            StrokeState pFrom = points1.get(j - 1);
            if (!PanelUtils.isLineIntersectRect(pFrom, pTo, boundsOverride)) {
                continue;
            }

            // A crossing segment right after the previous one only moves the start of the next
            // piece one point forward.
            if (lastSplitTo == j) {
                lastSplitTo++;
                collided = true;
                continue;
            }

            // At least two points survived since the last cut, so they become a new piece built
            // from clones of this stroke's points.
            if (j - lastSplitTo > 1) {
                FunPen newFunPen = new FunPen(this.panelManager, this.penInfo, new ArrayList<Action>(actions));
                FunStroke child = new FunStroke(this.panelManager.getContext(), this.panelManager, newFunPen.getPenInfo());

                curveRect.setEmpty();
                // The exit point from the previous cut leads this piece when it lies more than 2
                // from the piece's first point; its bounds come from its position and width.
                if (curveRemained != null && Utils.pointDistanceC(curveRemained, this.points.get(lastSplitTo)) > 2.0D) {
                    curveRemained.bounds = PanelUtils.newRect((int) curveRemained.x, (int) curveRemained.y, (int) curveRemained.angle, (int) curveRemained.angle);
                    child.points.add(curveRemained.clone());
                    curveRemained = null;
                }

                for (int i = lastSplitTo; i < j; ++i) {
                    StrokeState pi = this.points.get(i).clone();
                    curveRect.union(pi.bounds);
                    child.points.add(pi);
                }

                if (j > 0) {
                    // end the piece at the first curve point inside the erased area
                    Curve3 c3 = new Curve3();
                    StrokeState c31 = this.points.get(j - 1).clone();
                    c3.setCurveBetween(c31, pTo.clone());
                    // Sampling step is 4 / distance, so points 40 apart are sampled every 0.1. The
                    // first sample inside the area closes the piece and takes pTo's width and
                    // threshold.
                    float factor = 1.0F / (float) Utils.pointDistanceC(c31, pTo) * 4.0F;
                    c3.copyFrom(this.points.get(j).clone());

                    StrokeState curve3Remained = null;
                    for (float t = 0.0F; t < 1.0F; t += factor) {
                        StrokeState cd = c3.evaluate(t);
                        if (rectContainsPoint(cd, boundsOverride)) {
                            curve3Remained = cd;
                            break;
                        }
                    }

                    if (curve3Remained != null) {
                        float w = pTo.angle;
                        curve3Remained.angle = w;
                        curve3Remained.threshold = pTo.threshold;
                        curve3Remained.bounds = PanelUtils.newRect((int) curve3Remained.x, (int) curve3Remained.y, (int) w, (int) w);
                        child.points.add(curve3Remained);
                    }

                    curveRemained = null;
                }

                // The next piece's start is searched on a curve from pTo toward the midpoint
                // between pTo and the following point. The first sample outside the area, other
                // than t = 0, becomes curveRemained. When that midpoint is closer than 1 dp, only
                // t = 0.99 is tried.
                if (j + 1 < pc) {
                    // find where the next piece leaves the erased area
                    Curve3 c3 = new Curve3();
                    StrokeState c32 = this.points.get(j + 1).clone();
                    c32.x = (pTo.x + c32.x) / 2.0F;
                    c32.y = (pTo.y + c32.y) / 2.0F;
                    c3.setCurveBetween(pTo, c32);
                    float dist = (float) Utils.pointDistanceC(c32, pTo);
                    float factor = 1.0F / dist;
                    factor *= 4.0F;
                    c3.copyFrom(this.points.get(j + 1));
                    c3.update();
                    float pos;
                    if (dist < Utils.dpiTopixel(this.panelManager.getContext(), 1)) {
                        pos = 0.99F;
                    } else {
                        pos = 0.0F;
                    }

                    for (; pos < 1.0F; pos += factor) {
                        StrokeState cd = c3.evaluate(pos);
                        if (!rectContainsPoint(cd, boundsOverride) && !Utils.isFloatEqual(0.0F, pos)) {
                            curveRemained = cd;
                            break;
                        }
                    }
                }

                child.updateBounds(curveRect);
                child.isActive = true;

                child.rebuildPoints();
                child.setRenderFlag(true);
                newFunPen.setRenderer(child);
                outArray.add(newFunPen);
            }

            // The next piece can start only after the crossing segment's end point.
            lastSplitTo = j + 1;
            collided = true;
        }

        pc = this.points.size();
        // Points after the last crossing form a trailing piece, but only when the stroke touched
        // the area.
        if (collided && lastSplitTo < pc) {
            FunPen newFunPen = new FunPen(this.panelManager, this.penInfo, new ArrayList<Action>(actions));
            FunStroke child = new FunStroke(this.panelManager.getContext(), this.panelManager, newFunPen.getPenInfo());

            curveRect.setEmpty();
            // When earlier pieces exist and the trailing piece would start after index 2, it
            // starts one point earlier.
            if (lastSplitTo > 2 && !outArray.isEmpty()) {
                lastSplitTo--;
            } else if (curveRemained == null && outArray.isEmpty() && pc > 1) {
                Curve3 c3 = new Curve3();
                int fIndex = lastSplitTo > 2 ? lastSplitTo - 2 : lastSplitTo;
                if (fIndex >= this.points.size() - 2) {
                    fIndex = this.points.size() - 2;
                }

                StrokeState c31 = this.points.get(fIndex);
                StrokeState c32 = this.points.get(fIndex + 1).clone();
                c3.setCurveBetween(c31, c32);
                float factor = 1.0F / (float) Utils.pointDistanceC(c32, c31) * 4.0F;

                if (pc <= fIndex + 2) {
                    // no following point: extrapolate one with a least squares fit of the curve
                    double[] yList = new double[5];
                    double[] xList = new double[5];
                    int j = 0;

                    // Samples t = 0, 0.19, 0.38, 0.57 and 0.76; the sixth value, 0.95, hits the j
                    // >= 5 break.
                    for (float t = 0.0F; t < 1.0F; t = (float) ((double) t + 0.19D)) {
                        StrokeState cd = c3.evaluate(t);
                        if (j >= 5)
                            break;

                        xList[j] = cd.x;
                        yList[j] = cd.y;
                        ++j;
                    }

                    float xmove = (float) (xList[4] - xList[3]);
                    float ymove = (float) (yList[4] - yList[3]);
                    LeastSquareMethod lsm = new LeastSquareMethod(xList, yList, 2);

                    // Advances along the axis with the larger movement between the last two
                    // samples and takes the other coordinate from the LeastSquareMethod fit; xmove
                    // 3 and ymove 1 give x = c31.x + 3 and y = lsm.fit(x).
                    if (Math.abs(xmove) > Math.abs(ymove)) {
                        float xFactored = c31.x + xmove;
                        c3.setPosition(xFactored, (float) lsm.fit(xFactored), c31.angle);
                    } else {
                        float yFactored = c31.y + ymove;
                        c3.setPosition((float) lsm.solve(yFactored), yFactored, c31.angle);
                    }
                } else {
                    c3.copyFrom(this.points.get(fIndex + 2));
                }

                for (float t = 0.0F; t < 1.0F; t += factor) {
                    StrokeState cd = c3.evaluate(t);
                    if (!rectContainsPoint(cd, boundsOverride) && !Utils.isFloatEqual(0.0F, t)) {
                        curveRemained = cd;
                        break;
                    }
                }

                // The trailing piece then starts one point earlier.
                lastSplitTo--;
            }

            // Same rule as for inner pieces: the exit point leads the piece when it is more than 2
            // away from the piece's first point.
            if (curveRemained != null && Utils.pointDistanceC(curveRemained, this.points.get(lastSplitTo)) > 2.0D) {
                curveRemained.bounds = PanelUtils.newRect((int) curveRemained.x, (int) curveRemained.y, (int) curveRemained.angle, (int) curveRemained.angle);
                child.points.add(curveRemained.clone());
            }

            for (int i = lastSplitTo; i < pc; ++i) {
                StrokeState pi = this.points.get(i).clone();
                curveRect.union(pi.bounds);
                child.points.add(pi);
            }

            // Each piece is made active and fully built before it is attached to its FunPen, so it
            // draws without another build.
            child.updateBounds(curveRect);
            child.isActive = true;
            child.rebuildPoints();
            child.setRenderFlag(true);
            newFunPen.setRenderer(child);
            outArray.add(newFunPen);
        }

        return collided;
    }

    @Override
    public boolean readFrom(DataReader inputStream) throws IOException {
        byte[] intBuf = new byte[4];
        int n = 0;
        float scale = 0.0F;
        int color = 0;
        int alpha = 255;
        if (this.getMode() == 0) {
            // Mode 0 layout: count, colour and width, then per point x, y, width and one ignored
            // int, then a key point count followed by x, y, strokeIndex and colorIndex per key
            // point, stored in tempPoints. Alpha is always 255 in this layout.
            n = Utils.readInputStreamInt(inputStream, intBuf);
            color = Utils.readInputStreamInt(inputStream, intBuf);
            scale = Utils.readInputStreamFloat(inputStream, intBuf);
            if (n < 0) {
                throw new IOException("Invalid point count: " + n);
            }
            this.tempPoints = new ArrayList<>();

            for (int i = 0; i < n; ++i) {
                StrokeState point = new StrokeState();
                point.x = Utils.readInputStreamFloat(inputStream, intBuf);
                point.y = Utils.readInputStreamFloat(inputStream, intBuf);
                point.angle = Utils.readInputStreamFloat(inputStream, intBuf);
                Utils.readInputStreamInt(inputStream, intBuf);
                this.points.add(point);
            }

            int keyPointCount = Utils.readInputStreamInt(inputStream, intBuf);

            for (int i = 0; i < keyPointCount; ++i) {
                StrokeState point = new StrokeState();
                point.x = Utils.readInputStreamFloat(inputStream, intBuf);
                point.y = Utils.readInputStreamFloat(inputStream, intBuf);
                point.strokeIndex = Utils.readInputStreamInt(inputStream, intBuf);
                point.colorIndex = Utils.readInputStreamInt(inputStream, intBuf);
                tempPoints.add(point);
            }
            alpha = 255;
        } else {
            // Other modes read the layout isValid writes, dropping the leading mode int first.
            inputStream.read(intBuf);
            n = Utils.readInputStreamInt(inputStream, intBuf);
            color = Utils.readInputStreamInt(inputStream, intBuf);
            scale = Utils.readInputStreamFloat(inputStream, intBuf);
            alpha = Utils.readInputStreamInt(inputStream, intBuf);
            float minLeft = 0.0F;
            float minTop = 0.0F;
            float maxRight = 0.0F;
            float maxBottom = 0.0F;
            // Bounds are tracked only when input is not active. The running min and max are
            // applied after every point, so the last call covers all points; points (5,5), (2,9)
            // and (7,1) give left 2, top 1, right 7 and bottom 9.
            boolean initBounds = !this.isInputActive();

            for (int i = 0; i < n; ++i) {
                StrokeState point = new StrokeState();
                point.x = Utils.readInputStreamFloat(inputStream, intBuf);
                point.y = Utils.readInputStreamFloat(inputStream, intBuf);
                if (initBounds) {
                    if (i == 0) {
                        minLeft = point.x;
                        minTop = point.y;
                        maxBottom = minTop;
                        maxRight = minLeft;
                    } else {
                        if (point.x < minLeft) {
                            minLeft = point.x;
                        } else if (point.x > maxRight) {
                            maxRight = point.x;
                        }

                        if (point.y < minTop) {
                            minTop = point.y;
                        } else if (point.y > maxBottom) {
                            maxBottom = point.y;
                        }
                    }

                    this.updateBounds(new Rect((int) minLeft, (int) minTop, (int) maxRight, (int) maxBottom));
                }

                point.angle = Utils.readInputStreamFloat(inputStream, intBuf);
                this.points.add(point);
            }
        }

        this.strokePath.setFillType(Path.FillType.WINDING);
        this.penInfo.color = color;
        this.penInfo.width = scale;
        // setPenType overwrites alpha, so the loaded alpha is stored after it; any alpha other
        // than 255 selects the nite writer type.
        if (alpha != 255) {
            this.setPenType(PanelManager.PenType.TYPE_NITE_WRITER);
        } else {
            this.setPenType(PanelManager.PenType.TYPE_STEEL_PEN);
        }

        this.penInfo.alpha = alpha;
        this.createPaint().setColor(color);
        if (this.isInputActive()) {
            this.rebuildPoints();
            this.setRenderFlag(true);
            this.isActive = true;
        } else {
            this.isActive = false;
        }

        return true;
    }

    @Override
    public boolean restore(DataReader storage, MaterialStorageInfoShort info) throws IOException {
        byte[] ptStorage = new byte[4];
        int alpha;
        FunPenInfo geometryInfo;
        if ("1".equals(info.getI())) {
            byte[] temp = new byte[12];
            storage.read(temp);
            ByteBuffer bf = ByteBuffer.wrap(temp);
            alpha = bf.getInt();
            this.penInfo.width = bf.getFloat();
            this.penInfo.color = bf.getInt();
            geometryInfo = null;
        } else {
            Object obj = Utils.stringToGson(info.getI(), FunPenInfo.class);
            if (!(obj instanceof FunPenInfo))
                return readFrom(storage);

            geometryInfo = (FunPenInfo) obj;
            alpha = 255;
        }

        boolean inputActive = this.isInputActive();
        int pCount = Utils.readInputStreamInt(storage, ptStorage);
        // Rejects negative counts and any count whose 12-bytes-per-point buffer would overflow
        // int, that is, counts above Integer.MAX_VALUE / 12 = 178956970.
        if (pCount < 0 || pCount > Integer.MAX_VALUE / (3 * 4)) {
            throw new IOException("Invalid point count: " + pCount);
        }
        // All points are read into one buffer and decoded with ByteBuffer's default big-endian
        // order.
        byte[] datas = new byte[pCount * 3 * 4];
        storage.read(datas);
        ByteBuffer bbf = ByteBuffer.wrap(datas);
        float left = 0.0F;
        float right = 0.0F;
        float top = 0.0F;
        float bottom = 0.0F;
        for (int i = 0; i < pCount; ++i) {
            StrokeState point = new StrokeState();
            point.x = bbf.getFloat();
            point.y = bbf.getFloat();
            point.angle = bbf.getFloat();
            if (!inputActive) {
                if (i == 0) {
                    right = point.x;
                    top = point.y;
                    bottom = top;
                    left = right;
                } else {
                    if (point.x < left) {
                        left = point.x;
                    } else if (point.x > right) {
                        right = point.x;
                    }

                    if (point.y < top) {
                        top = point.y;
                    } else if (point.y > bottom) {
                        bottom = point.y;
                    }
                }
            }
            this.points.add(point);
        }

        ptStorage = new byte[4];
        this.pageIndex = Utils.readInputStreamInt(storage, ptStorage);
        // A page id of 0 or 255 is replaced with a generated one.
        if (this.pageIndex == 0 || this.pageIndex == 255) {
            this.pageIndex = Material.generateId(panelManager);
        }

        int fs = Utils.readInputStreamInt(storage, ptStorage);
        // Index and count are present only when the format marker is at least 17, the value
        // validate writes.
        if (fs >= 17) {
            this.index = Utils.readInputStreamInt(storage, ptStorage);
            this.count = Utils.readInputStreamInt(storage, ptStorage);
        }

        // Bounds follow the same running min and max rule as in readFrom and are skipped while
        // input is active.
        if (!inputActive)
            this.updateBounds(new Rect((int) left, (int) top, (int) right, (int) bottom));

        this.strokePath.setFillType(Path.FillType.WINDING);
        if (geometryInfo != null) {
            this.penInfo.color = geometryInfo.color;
            this.penInfo.width = geometryInfo.width;
            alpha = geometryInfo.alpha;
        }

        if (alpha != 255) {
            this.setPenType(PanelManager.PenType.TYPE_NITE_WRITER);
        } else {
            this.setPenType(PanelManager.PenType.TYPE_STEEL_PEN);
        }

        this.penInfo.alpha = alpha;
        if (this.isInputActive()) {
            this.rebuildPoints();
            this.setRenderFlag(true);
            this.isActive = true;
        } else {
            this.isActive = false;
        }

        return true;
    }

    @Override
    public Rect getBounds() {
        int x;
        int y;
        if (this.points.size() == 1) {
            StrokeState p = this.points.get(0);
            x = (int) p.x;
            y = (int) p.y;
            float w = p.angle;
            return PanelUtils.newRect(x, y, (int) w, (int) w);
        } else {
            return new Rect(this.cachedBounds);
        }
    }

    @Override
    public void onIndexChanged(int newIndex) {
        this.penInfo.color = newIndex;
    }

    @Override
    public void updateBounds(Rect dirtyRect) {
        this.cachedBounds.set(dirtyRect);
    }

    /**
     * Applies the given pen info and assigns a freshly generated page id; splitStroke uses this
     * constructor for each new piece.
     */
    public FunStroke(Context context, PanelManager panelManager, PenInfo penInfo) {
        super(context, panelManager);
        this.strokePath.setFillType(Path.FillType.WINDING);
        this.setPenInfo(penInfo);
        this.pageIndex = Material.generateId(panelManager);
    }
}
