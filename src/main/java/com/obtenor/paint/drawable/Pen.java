/*
 * Models one pen stroke as a list of PenDataPoint vertices, each with a padded covering rect, plus
 * one Path that PathHelp builds from those vertices for drawing. Streams are read into rawPoints
 * and computed is set to false; queries, drawing and writing call syncPoints first, which turns
 * rawPoints into dataPoints and rebuilds the path and bounds. applyMatrix keeps the first points
 * it sees in originalPoints and maps from them each time, so transforms do not stack. Hit tests
 * use bounds, screen regions or segment crossings, and splitByRegion cuts the stroke around an
 * erased area into new Pen pieces.
 */
package com.obtenor.paint.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 笔图形
 */
public class Pen extends Material {

    /**
     * 笔路径
     */
    public Path path = null;

    /**
     * 扩展用
     */
    private int extraInt1 = 0;
    /**
     * Written after the points as two ints by writeObject, and read back only for streams whose
     * format tag is at least 20210115; both default to 0.
     */
    private int extraInt2 = 0;

    //----------------------------------
    // Types
    //----------------------------------

    public static class PenPoint {
        /**
         * Bare coordinate pair held in rawPoints until syncPoints converts it into a PenDataPoint.
         */
        public float posX;
        public float posY;
    }

    //----------------------------------
    // Construction
    //----------------------------------

    /**
     * 缺省构造函数
     */
    public Pen() {
        // Allocates empty bounds and an empty point list; this constructor sets no manager.
        initFields();
    }

    /**
     * Used by fromPoints and splitByRegion; stores the given actions list by reference and copies
     * the pen settings through info.set.
     */
    private Pen(PanelManager manager, PenInfo info, ArrayList<Action> actions) {
        super(manager);
        mManager = new WeakReference<>(manager);
        this.actions = actions;
        this.info.set(info);
        initFields();
    }

    public Pen(PanelManager manager) {
        super(manager);
        initFields();
    }

    /**
     * 路径+笔信息
     */
    public Pen(PanelManager manager, Path path, PenInfo penInfo) {
        super(manager);
        this.mManager = new WeakReference<>(manager);
        this.path = path;
        this.info.set(penInfo);
        initFields();
    }

    //----------------------------------
    // Create methods
    //----------------------------------

    private void syncPoints() {
        // computed is false only between readObject and the next sync, so most calls return here
        // at once.
        if (this.computed) {
            return;
        }

        synchronized (dataPoints) {
            if (dataPoints == null) {
                dataPoints = new ArrayList<>();
            } else {
                dataPoints.clear();
            }
            // Converts a snapshot of rawPoints and drops null entries; afterwards rawPoints is
            // emptied and released, and rebuild(true) recomputes every rect, the bounds and the
            // path, then sets computed.
            if (rawPoints != null) {
                List<PenPoint> copy = new ArrayList<>(rawPoints);
                int sz = copy.size();
                for (int i = 0; i < sz; i++) {
                    PenPoint point = copy.get(i);
                    if (point != null) {
                        dataPoints.add(new PenDataPoint(point));
                    }
                }
                if (rawPoints != null) {
                    rawPoints.clear();
                }
            }
            rawPoints = null;

            rebuild(true);
        }
    }

    /**
     * Copies each PointF into a PenDataPoint with no rect or path, then rebuild(true) fills in the
     * rects, bounds and stroke path.
     */
    public static Pen fromPoints(Context context, PanelManager manager, PenInfo penInfo, List<PointF> arr, ArrayList<Action> actions) {
        Pen pen = new Pen(manager, penInfo, actions);
        int sz = arr.size();
        pen.bounds = new Rect();
        for (int i = 0; i < sz; i++) {
            PointF point = arr.get(i);
            pen.dataPoints.add(new PenDataPoint(point.x, point.y));
        }
        pen.rebuild(true);
        return pen;
    }

    public static PenInfo createInfo(float width, int color, int alpha, int angle) {
        PenInfo penInfo = new PenInfo();
        penInfo.setWidth(width);
        penInfo.setColor(color);
        penInfo.setAlpha(alpha);
        penInfo.setAngle(angle);
        return penInfo;
    }

    /**
     * Net mapping is x' = x*scaleX - offsetX (y alike); for bounds left 10, scale 2, offset 5 the
     * translate is 2*10-10-5 = 5, and x=10 scaled about 10 stays 10, then becomes 15 = 10*2-5.
     * Stroke width scales by scaleX only.
     */
    public static void drawScaledPath(Canvas canvas, TransformMatrix scale, Path srcpath, Paint paint) {
        Path path = new Path(srcpath);

        float scalex = scale.scaleX;
        float scaley = scale.scaleY;
        float offsetx = scale.offsetX;
        float offsety = scale.offsetY;
        Matrix matrix = new Matrix();
        Paint paint2 = new Paint(paint);

        RectF rectf = new RectF();
        RectF srectf = new RectF();
        path.computeBounds(rectf, true);
        srectf.left = rectf.left * scalex - rectf.left - offsetx;
        srectf.top = rectf.top * scaley - rectf.top - offsety;
        matrix.setTranslate(srectf.left, srectf.top);
        matrix.preScale(scalex, scaley, rectf.left, rectf.top);
        path.transform(matrix);

        paint2.setStrokeWidth(paint2.getStrokeWidth() * scalex);
        canvas.drawPath(path, paint2);
    }

    /**
     * 将srcpath按变换规则画到画布Canvas上
     */
    public static void drawScaledPathCopy(Canvas canvas, TransformMatrix scale, Path srcpath, Paint paint) {
        Path path = new Path(srcpath);

        float scalex = scale.scaleX;
        float scaley = scale.scaleY;
        float offsetx = scale.offsetX;
        float offsety = scale.offsetY;
        Matrix matrix = new Matrix();
        Paint paint2 = new Paint(paint);

        RectF rectf = new RectF();
        RectF srectf = new RectF();
        path.computeBounds(rectf, true);
        srectf.left = rectf.left * scalex - rectf.left - offsetx;
        srectf.top = rectf.top * scaley - rectf.top - offsety;
        matrix.setTranslate(srectf.left, srectf.top);
        matrix.preScale(scalex, scaley, rectf.left, rectf.top);
        path.transform(matrix);

        paint2.setStrokeWidth(paint2.getStrokeWidth() * scalex);
        canvas.drawPath(path, paint2);
    }

    /**
     * PenAction.applyPenPaint runs first, so the color, width and alpha set after it win; setAlpha
     * after setColor replaces the color's own alpha byte.
     */
    public static Paint createPaint(PenInfo penInfo) {
        Paint paint = new Paint();
        PenAction.applyPenPaint(paint);
        paint.setColor(penInfo.color);
        paint.setStrokeWidth(penInfo.width);
        paint.setAlpha(penInfo.alpha);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Round caps and joins are set only when PaintView.isAccelerate() is false; otherwise the
        // cap and join stay as applyPenPaint or the Paint defaults leave them.
        if (!PaintView.isAccelerate()) {
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        return paint;
    }

    //-------------------------------
    // Private
    //-------------------------------

    private void initFields() {
        bounds = new Rect();
        dataPoints = new ArrayList<>();
    }

    /**
     * 判断两线段是否相交
     */
    public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // 两线段所在的直线为 L1 ： ((x - x1) / (x1 - x2)) = ((y - y1) / (y1 - y2))
        //                               L2 : ((x - x3) / (x3 - x4)) = ((y - y3) / (y3 - y4))
        //
        // 设 ((x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4)) = d, d != 0
        //  (x1 * y2 - y1 * x2) = q1
        //  (x3 * y4 - y3 * x4) = q2
        //
        // 则  x = ((x3 - x4) * q1 - (x1 - x2) * q2) / d
        //      y = ((y3 - y4) * q1 - (y1 - y2) * q2) / d
        //
        long d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        // d is zero for parallel or collinear lines or a zero-length segment, and these return
        // false.
        if (d != 0) {
            long q1 = x1 * y2 - y1 * x2;
            long q2 = x3 * y4 - y3 * x4;
            // Intersection of the two infinite lines, truncated to int; it must lie inside both
            // segments' x and y extents, with 1 unit of slack for the truncation. Example:
            // (0,0)-(10,10) against (0,10)-(10,0) gives d=-200, q1=0, q2=-100, so x=-1000/-200=5
            // and y=5, which passes.
            int x = (int) (((x3 - x4) * q1 - (x1 - x2) * q2) / d);
            if ((x + 1 < Math.min(x1, x2)) || (x - 1 > Math.max(x1, x2)) ||
                (x + 1 < Math.min(x3, x4)) || (x - 1 > Math.max(x3, x4))) {
                return false;
            }
            int y = (int) (((y3 - y4) * q1 - (y1 - y2) * q2) / d);
            if ((y + 1 < Math.min(y1, y2)) || (y - 1 > Math.max(y1, y2)) ||
                (y + 1 < Math.min(y3, y4)) || (y - 1 > Math.max(y3, y4))) {
                return false;
            }
            return true;
        }
        return false;
    }

    //----------------------------------
    // Properties
    //----------------------------------

    protected PenInfo info = new PenInfo();
    /**
     * Processed vertices; syncPoints, rebuild, applyMatrix and writeObject lock on this list
     * object, and applyMatrix replaces it with a new list.
     */
    public ArrayList<PenDataPoint> dataPoints = null;
    /**
     * Snapshot taken on the first applyMatrix call; every later transform maps these points, not
     * the current ones, so an identity matrix restores the stroke.
     */
    public List<PenDataPoint> originalPoints = null;

    /**
     * Pen width at the time of that snapshot; applyMatrix derives info.width from it on each call.
     */
    protected float baseWidth = 2.0f;  // 原始线宽
    /**
     * Cached union of the point rects; rect() treats an empty value as a request to recompute.
     */
    private Rect bounds = null;        // 矩形范围,由所有数据点构成

    /**
     * Filled only by readObject; consumed and set to null by syncPoints.
     */
    public List<PenPoint> rawPoints = null;  // 原始点

    /**
     * false means rawPoints still has to be turned into dataPoints.
     */
    private boolean computed = true;   // 数据点已由原始点生成

    /**
     * 获取笔头颜色
     */
    @Override
    public int getColor() {
        return this.info.color;
    }

    @Override
    public void setColor(int color) {
        this.info.color = color;
    }

    /**
     * Copies the values of the given info into this pen's own PenInfo.
     */
    public void setInfo(PenInfo info) {
        this.info.set(info);
    }

    /**
     * 获取笔粗细
     */
    public float getWidth() {
        return this.info.width;
    }

    public int getPointCount() {
        return dataPoints.size();
    }

    /**
     * Returns a new PointF copy of the vertex, or null when the index is out of range or no list
     * exists.
     */
    public PointF getPoint(int index) {
        ArrayList<PenDataPoint> points = dataPoints;
        if (points != null && index >= 0 && index < points.size()) {
            PenDataPoint datapoint = points.get(index);
            return new PointF(datapoint.posX, datapoint.posY);
        }
        return null;
    }

    public int getAlpha() {
        return info.alpha;
    }

    /**
     * True when the given rect fully encloses the stroke bounds from rect().
     */
    public boolean containsRect(Rect rect) {
        syncPoints();
        return rect.contains(rect());
    }

    @Override
    public boolean intersect(Rect rect) {
        syncPoints();
        // Delegates to PanelUtils.isRectImpact with the stroke bounds.
        return PanelUtils.isRectImpact(rect, rect());
    }

    // GEOMETRY FUNCTIONS

    @Override
    public boolean intersectRegion(Region region) {
        // Maps each vertex to screen coordinates and returns true on the first one inside region;
        // only vertices are tested, not the segments between them. false if no path is built or
        // the manager is gone.
        syncPoints();
        PanelManager manager = getPanelManager();
        if (path == null || manager == null) {
            return false;
        }

        List<PenDataPoint> arr = dataPoints;
        float[] points = new float[2];
        int sz = arr.size();
        for (int i = 0; i < sz; i++) {
            PenDataPoint datapoint = arr.get(i);
            points[0] = manager.toScreenPosX(datapoint.posX);
            points[1] = manager.toScreenPosY(datapoint.posY);
            if (region.contains((int) points[0], (int) points[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 线段(left, top)-(right, bottom)是否和笔划相交
     */
    @Override
    public boolean isCross(float left, float top, float right, float bottom) {
        // Truncates every coordinate to int and tests each consecutive vertex pair against the
        // given segment; fewer than two points gives false.
        syncPoints();
        int sz = dataPoints.size();
        int ileft = (int) left;
        int iright = (int) right;
        int itop = (int) top;
        int ibottom = (int) bottom;

        if (sz < 2) {
            return false;
        }

        PenDataPoint data = dataPoints.get(0);

        if (data == null) {
            return false;
        }
        float x0 = data.posX;
        float y0 = data.posY;

        for (int i = 1; i < sz; i++) {
            data = dataPoints.get(i);
            float x1 = data.posX;
            float y1 = data.posY;
            if (segmentsIntersect((int) x0, (int) y0, (int) x1, (int) y1, ileft, itop, iright, ibottom)) {
                return true;
            } else {
                x0 = x1;
                y0 = y1;
            }
        }
        return false;
    }

    /**
     * 笔划是否在选中区域内
     */
    @Override
    public boolean isInRegion(PanelManager manager, Region region) {
        // Only the leading points decide: with more than five points the first three misses are
        // tolerated and the fourth returns false, with five or fewer the first miss does. Example:
        // ten points with points 0-3 outside returns false even if point 7 is inside. Null points
        // are skipped without counting.
        syncPoints();
        if (path == null) {
            return false;
        }

        List<PenDataPoint> arr = dataPoints;
        float x, y;
        int accurate = arr.size() > 5 ? 3 : 0;

        int size = arr.size();
        for (int i = 0; i < size; i++) {
            PenDataPoint datapoint = arr.get(i);
            if (datapoint == null) {
                continue;
            }
            x = datapoint.posX;
            y = datapoint.posY;
            boolean result = region.contains((int) manager.toScreenPosX(x), (int) manager.toScreenPosY(y));
            if (result) {
                return true;
            }

            if (!result) {
                if (accurate == 0) {
                    return false;
                }
                accurate--;
            }
        }
        return false;
    }

    // MODIFY
    public void addPoint(float x, float y, Rect rect, Path path) {
        // Appends without running PathHelp; the rect is unioned into bounds, and Rect.union
        // ignores an empty rect, so points added with new Rect() leave bounds unchanged.
        if (dataPoints == null) {
            dataPoints = new ArrayList<>();
        }
        PenDataPoint datapoint = new PenDataPoint();
        datapoint.posX = x;
        datapoint.posY = y;
        datapoint.rect = rect;
        datapoint.path = path;
        dataPoints.add(datapoint);
        bounds.union(rect);
    }

    /**
     * Points without a rect are ignored; the same object is stored, not copied, so a point added
     * here is shared with wherever it came from.
     */
    public void addDataPoint(PenDataPoint datapoint) {
        if (datapoint == null || datapoint.rect == null) {
            return;
        }
        if (dataPoints == null) {
            dataPoints = new ArrayList<>();
        }
        dataPoints.add(datapoint);
        if (bounds == null) {
            bounds = new Rect();
        }
        bounds.union(datapoint.rect);
    }

    // API
    public void applyMatrix(Matrix mat) {
        // Each point is mapped and fed to PathHelp with state 0 for the first, 1 for the last and
        // 2 for the rest, and gets its own Path from addToPath. Width becomes
        // mat.mapRadius(baseWidth). Rects after the first are padded by (int)width/2+3, where the
        // cast comes before the division: width 9.5 gives 9/2+3 = 7; the first rect stays empty.
        syncPoints();
        ArrayList<PenDataPoint> newpoints = new ArrayList<>();

        if (dataPoints == null) {
            dataPoints = new ArrayList<>();
        }

        if (originalPoints == null) {
            originalPoints = new ArrayList<>();
            originalPoints.addAll(dataPoints);
            baseWidth = getWidth();
        }

        int size = originalPoints.size();
        bounds.setEmpty();

        float[] points = new float[2];
        float penwidth = mat.mapRadius(baseWidth);
        PathHelp help = new PathHelp(penwidth);
        info.width = penwidth;
        for (int i = 0; i < size; i++) {
            PenDataPoint datapoint = new PenDataPoint();
            PenDataPoint origindata = originalPoints.get(i);

            points[0] = origindata.posX;
            points[1] = origindata.posY;
            mat.mapPoints(points);
            datapoint.posX = points[0];
            datapoint.posY = points[1];

            int state = 1;
            if (i == 0) {
                state = 0;
            } else if (i == size - 1) {
                state = 1;
            } else {
                state = 2;
            }
            help.onTouch(datapoint.posX, datapoint.posY, state);

            Path path = new Path();
            help.addToPath(path);
            datapoint.path = path;

            datapoint.rect = new Rect();
            if (i != 0) {
                help.pointsToRect(datapoint.rect, (int) getWidth() / 2 + 3);
            }

            bounds.union(datapoint.rect);
            newpoints.add(datapoint);
        }

        // The new list is swapped in while holding the lock of the old list.
        synchronized (dataPoints) {
            dataPoints = newpoints;
        }

        this.path = help.getPath();
    }

    /**
     * newrect=true regenerates every rect; false keeps existing rects except for points whose path
     * is null. Null entries are skipped but still count toward the index used for the first,
     * middle and last states. Sets computed at the end.
     */
    public void rebuild(boolean newrect) {
        if (bounds == null) {
            bounds = new Rect();
        }
        synchronized (dataPoints) {
            List<PenDataPoint> copy = new ArrayList<>(dataPoints);
            int sz = copy.size();
            bounds.setEmpty();
            PathHelp help = new PathHelp(getWidth());

            if (!copy.isEmpty()) {
                for (int i = 0; i < sz; i++) {
                    PenDataPoint data = copy.get(i);
                    if (data == null) {
                        continue;
                    }
                    int state;
                    if (i == 0) {
                        state = 0;
                    } else if (i == sz - 1) {
                        state = 1;
                    } else {
                        state = 2;
                    }
                    help.onTouch(data.posX, data.posY, state);
                    if (newrect || data.path == null) {
                        data.rect = new Rect();
                        if (i != 0) {
                            help.pointsToRect(data.rect, (int) getWidth() / 2 + 3);
                        }
                    }
                    bounds.union(data.rect);
                }
            }

            this.path = help.getPath();
        }
        this.computed = true;
    }

    //--------------------------------------------
    // Transformation
    //--------------------------------------------

    @Override
    public void transform(Matrix matrix) {
    }

    /**
     * Posts the scale and then the offset onto matrix(), so a point p becomes
     * scale*(matrix()*p)+offset, and applies the result to the original points.
     */
    @Override
    public void doTransform(TransformMatrix scale) {
        Matrix m = matrix();
        m.postScale(scale.scaleX, scale.scaleY);
        m.postTranslate(scale.offsetX, scale.offsetY);
        applyMatrix(m);
    }

    @Override
    public void undoTransform(TransformMatrix scale) {
        // Reverses doTransform by translating back first and then dividing by the scale; a zero
        // scaleX or scaleY gives infinite factors.
        Matrix m = matrix();
        m.postTranslate(-scale.offsetX, -scale.offsetY);
        m.postScale(1.0f / scale.scaleX, 1.0f / scale.scaleY);
        applyMatrix(m);
    }

    @Override
    public void transform(TransformMatrix scale) {
        // Same result as doTransform, but it builds the product on a copy of matrix() instead of
        // posting onto the returned object.
        Matrix m = new Matrix();
        m.set(matrix());
        m.postScale(scale.scaleX, scale.scaleY);
        m.postTranslate(scale.offsetX, scale.offsetY);
        applyMatrix(m);
    }

    //-------------------------------
    // Draw
    //-------------------------------

    /**
     * 将笔划图形在画布上显示出来
     */
    @Override
    public void draw(Canvas canvas, TransformMatrix scale) {
        // Same net mapping as drawScaledPath, x' = x*scaleX - offsetX, but pivoted on rect(), the
        // padded bounds; the pivot cancels out. Stroke width comes from matrix.mapRadius, so both
        // scale axes count, unlike drawScaledPath, which uses scaleX only. Nothing is drawn when
        // the manager is gone.
        syncPoints();
        Path path = new Path(this.path);
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) {
            return;
        }

        float scalex = scale.scaleX;
        float scaley = scale.scaleY;
        float offsetx = scale.offsetX;
        float offsety = scale.offsetY;
        Matrix matrix = new Matrix();
        Paint paint2 = createPaint(info);

        RectF srectf = new RectF();
        Rect rect = rect();
        srectf.left = rect.left * scalex - rect.left - offsetx;
        srectf.top = rect.top * scaley - rect.top - offsety;
        matrix.setTranslate(srectf.left, srectf.top);
        matrix.preScale(scalex, scaley, rect.left, rect.top);
        path.transform(matrix);

        paint2.setStrokeWidth(matrix.mapRadius(info.width));
        paint2.setColor(info.color);
        paint2.setAlpha(info.alpha);

        canvas.drawPath(path, paint2);
    }

    /**
     * 删除自己
     */
    @Override
    public void free() {
        super.free();
    }

    //----------------------------------
    // Stream
    //----------------------------------

    /**
     * 以流的形式输出内容
     */
    @Override
    public synchronized boolean writeObject(OutputSink output) throws IOException {
        // Layout: int tag 20210115, the info JSON with its id refreshed from getId(), an int point
        // count, then x,y floats per point and the two extra ints, buffered and written in one
        // call.
        syncPoints();

        Utils.writeToStream(20210115, output);
        // 笔信息
        info.id = getId();
        String value = Utils.gsonToString(info);
        Utils.writeOutputStreamString(output, value);
        // 数据信息
        synchronized (dataPoints) {
            List<PenDataPoint> copy = new ArrayList<>(dataPoints);
            int sz = copy.size();
            Utils.writeToStream(sz, output);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (PenDataPoint data : copy) {
                if (data == null) {
                    continue;
                }
                // Points at (0,0) are only logged here; readObject drops them.
                if (Utils.isFloatEqual(0, data.posX) && Utils.isFloatEqual(0, data.posY)) {
                    XLog.dbg("WRITE: ZERO");
                }
                Utils.writeToStream(data.posX, baos);
                Utils.writeToStream(data.posY, baos);
            }
            // 扩展数值，缺省写0吧
            Utils.writeToStream(extraInt1, baos);
            Utils.writeToStream(extraInt2, baos);
            byte[] buffer = baos.toByteArray();
            output.write(buffer);
        }
        return true;
    }

    /**
     * 以流的形式读入笔划
     */
    @Override
    public synchronized boolean readObject(DataReader input) throws IOException {
        byte[] buffer4 = new byte[4];
        // The first int is either a legacy field or the format tag; the branch below depends on
        // it.
        int commandID = Utils.readInputStreamInt(input, buffer4);
        // A first value below 20200000 means the legacy layout: id, ARGB color, width, point
        // count, then point pairs read into rawPoints. Newer streams start with the
        // format tag.
        if (commandID < 20200000) {
            commandID = Utils.readInputStreamInt(input, buffer4);
            // Packed ARGB value; the top byte goes to alpha and the low 24 bits to color.
            int color = Utils.readInputStreamInt(input, buffer4);
            info.alpha = (color & 0xff000000) >> 24;
            info.color = color & 0xffffff;
            // 线宽
            float width = Utils.readInputStreamFloat(input, buffer4);
            this.info.width = width;
            this.info.id = commandID;
            // 数据点个数
            int pointNum = Utils.readInputStreamInt(input, buffer4);
            // A non-positive count returns false, but the info fields set above are already
            // overwritten.
            if (pointNum <= 0) {
                XLog.error("Pen: base datas");
                return false;
            }
            this.setId(commandID);
            dataPoints.clear();
            bounds = new Rect();
            // Points go to rawPoints, not dataPoints; computed=false at the end defers the
            // conversion to syncPoints.
            rawPoints = new ArrayList<>();
            for (int i = 0; i < pointNum; i++) {
                PenPoint data = new PenPoint();
                float posX = Utils.readInputStreamFloat(input, buffer4);
                float posY = Utils.readInputStreamFloat(input, buffer4);
                data.posX = posX;
                data.posY = posY;
                rawPoints.add(data);
            }
        } else {
            // 使用新的缓冲方式
            String jsonValue = Utils.readInputStreamString(input);
            // If the JSON does not give a PenInfo, the current info and its id are kept.
            Object value = Utils.stringToGson(jsonValue, PenInfo.class);
            // 笔信息
            if (value instanceof PenInfo) {
                info.set((PenInfo) value);
            }
            this.setId(info.id);
            dataPoints.clear();
            rawPoints = new ArrayList<>();
            // 数据点个数
            int number = Utils.readInputStreamInt(input, buffer4);
            // Caps number so that number*8+8 cannot pass Integer.MAX_VALUE; a negative count fails
            // too.
            if (number < 0 || number > (Integer.MAX_VALUE - 8) / 8) {
                XLog.error("Pen: base datas");
                return false;
            }
            if (bounds == null) {
                bounds = new Rect();
            }
            // 扩展2个int
            int size = number * 8;
            if (commandID >= 20210115) {
                size += 8;
            }
            byte[] buffer8 = new byte[size];
            input.read(buffer8);
            // A wrapped ByteBuffer reads big-endian by default.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer8);
            for (int i = 0; i < number; i++) {
                PenPoint data = new PenPoint();
                data.posX = byteBuffer.getFloat();
                data.posY = byteBuffer.getFloat();
                // Points at (0,0) are discarded, so rawPoints can end up shorter than number.
                if (Utils.isFloatEqual(data.posX, 0) && Utils.isFloatEqual(data.posY, 0)) {
                    XLog.dbg(" ZERO: %.2f, %.2f (%d)", data.posX, data.posY, i);
                } else {
                    rawPoints.add(data);
                }
            }
            // 扩展数字
            if (commandID >= 20210115) {
                extraInt1 = byteBuffer.getInt();
                extraInt2 = byteBuffer.getInt();
            }
        }
        this.computed = false;
        return true;
    }

    /**
     * The value is stored only on the next writeObject.
     */
    public void setExtraInt1(int extraInt1) {
        this.extraInt1 = extraInt1;
    }

    public void setExtraInt2(int extraInt2) {
        this.extraInt2 = extraInt2;
    }

    //--------------------------------------------
    // Split And Merge
    //--------------------------------------------

    @Override
    public Rect rect() {
        // Returns a copy of the cached bounds; if they are empty, it unions the non-null point
        // rects, caches the result and returns a separate Rect. A stroke whose rects are all empty
        // recomputes on every call.
        syncPoints();
        if (bounds == null) {
            bounds = new Rect();
        }
        if (!bounds.isEmpty()) {
            return new Rect(bounds);
        }
        Rect myrect = new Rect();
        for (PenDataPoint data : dataPoints) {
            if (data == null || data.rect == null) {
                continue;
            }
            myrect.union(data.rect);
        }

        bounds.set(myrect);
        return myrect;
    }

    /**
     * 分割笔, 删除区域格式列
     * 将自身划分，并和新建的笔进行合并
     */
    public boolean splitByRegion(Rect rect1, Rect rect2, List<Pen> list) throws Exception {
        // Both areas are grown by width/3 (width 12 gives 4) and merged. The current piece,
        // penHead, gathers the points that stay clear. For an overlapping point, its path is
        // sampled in 1-unit steps; outside samples extend or start the piece, and the first inside
        // sample closes it, adds it to list and starts a new Pen. Pieces are rebuilt with
        // rebuild(false) and their bounds emptied so rect() recomputes them. Returns true once any
        // point overlapped.
        syncPoints();
        PanelManager manager = getPanelManager();
        if (manager == null) {
            return false;
        }
        Pen penHead = new Pen(manager, info, new ArrayList<>(actions));
        boolean splited = false;
        int tr = (int) (this.info.width / 3);
        Rect r1 = new Rect(rect1);
        Rect r2 = new Rect(rect2);
        PanelUtils.rectAddWidth(r1, tr);
        PanelUtils.rectAddWidth(r2, tr);

        int sz = dataPoints.size();
        if (sz < 0) {
            return false;
        }
        float[] point0 = new float[2];
        float[] point1 = new float[2];

        // 目标区域
        Rect snapRect = new Rect();
        snapRect.union(r1);
        snapRect.union(r2);

        Region region = PanelUtils.rectToRegion(r1, r2);
        PathMeasure pathmeasure = new PathMeasure();
        boolean newpen = false;
        // The first vertex is shared into the first piece as is.
        penHead.addDataPoint(dataPoints.get(0));
        for (int i = 1; i < sz; i++) {
            PenDataPoint data = dataPoints.get(i);
            if (data == null || data.rect == null) {
                continue;
            }
            // 区域不相交
            if (!PanelUtils.isRectIntersectRegion(data.rect, region) && !data.rect.intersect(snapRect)) {
                if (penHead.getPointCount() == 0) {
                    penHead.addPoint(data.posX, data.posY, new Rect(), null);
                } else {
                    penHead.addDataPoint(data);
                }
                continue;
            }

            Path path = data.path;
            if (path == null) {
                path = new Path();
                // A point without its own path is measured along the straight line from the
                // previous vertex.
                if (i >= 1) {
                    PenDataPoint data1 = dataPoints.get(i - 1);
                    path.moveTo(data1.posX, data1.posY);
                    path.lineTo(data.posX, data.posY);
                }
            }
            pathmeasure.setPath(path, false);
            // The length is truncated, so a segment shorter than 1 produces no samples and adds
            // nothing to any piece.
            int length = (int) pathmeasure.getLength();

            newpen = false;
            for (int j = 0; j < length; j++) {
                pathmeasure.getPosTan(j, point0, null);

                // 不在相交区域内
                if (!region.contains((int) point0[0], (int) point0[1]) &&
                    !snapRect.contains((int) point0[0], (int) point0[1])) {
                    // The last sample lying outside adds the segment's endpoint.
                    if (j >= length - 1) {
                        penHead.addPoint(data.posX, data.posY, new Rect(), null);
                    } else if (newpen || penHead.getPointCount() == 0) {
                        // A piece starting here gets the sample position, then also the endpoint
                        // when the x direction from sample to previous vertex matches the x
                        // direction from previous vertex to segment end.
                        PenDataPoint data1 = dataPoints.get(i - 1);
                        penHead.addPoint(point0[0], point0[1], new Rect(), null);
                        float xtan0 = data1.posX - point0[0];
                        pathmeasure.getPosTan(pathmeasure.getLength(), point1, null);
                        float xtan1 = point1[0] - data1.posX;
                        if ((xtan0 > 0 && xtan1 > 0) || (xtan0 < 0 && xtan1 < 0)) {
                            penHead.addPoint(data.posX, data.posY, new Rect(), null);
                        }
                        // 重置新线段标记
                        newpen = false;
                    }
                    continue;
                }

                if (penHead.getPointCount() == 0) {
                    continue;
                }

                // When only the seed vertex is held and the second point's first sample is inside,
                // a fresh Pen replaces the head instead of emitting a one-point piece.
                if (penHead.getPointCount() == 1 && j == 0 && i == 1) {
                    newpen = true;
                    penHead = new Pen(manager, info, new ArrayList<>());
                } else {
                    penHead.addPoint(point0[0], point0[1], new Rect(), null);
                    penHead.rebuild(false);
                    penHead.bounds.setEmpty();
                    list.add(penHead);
                    // 设置新线段标记
                    newpen = true;
                    penHead = new Pen(manager, info, new ArrayList<>());
                }
            }
            splited = true;
        }
        // The trailing piece is kept only if it holds at least two points.
        if (penHead.getPointCount() > 1) {
            // 最后一个加入到队列
            penHead.rebuild(false);
            penHead.bounds.setEmpty();
            list.add(penHead);
        }
        return splited;
    }

}
