/*
 * An abstract pen that turns touch and stylus MotionEvents into one stroke of StrokeState points,
 * with each point's width kept in its angle field, while subclasses render the segments between
 * points. getEventRect drives a stroke: a down event calls drawAt to reset the stroke and draw a
 * starting dot, each move gets a width from computeStrokeWidth and passes it to drawAndRecord, and
 * an up event calls drawPreview to finish the stroke toward a predicted or extrapolated end point.
 * drawAndRecord smooths the width in addPoint, hands the point to appendToPath and asks
 * drawSegment for the dirty rectangle, then repaints a screen-space preview. initHelpers creates
 * the shared helpers lazily; the end of a stroke sets predictor and pathHelper to null so the next
 * event recreates them. When panelManager reports a room, down, move and up points are also passed
 * to handleEventListener as JSON objects.
 */
package com.obtenor.paint.pen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelManager.PenType;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.curve.Curve3;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class AbstractPen extends DrawTool {
    //是否启用加速模式
    static final boolean useAccelerate = PaintView.is4k ? true : PaintView.isAccelerate();

    /**
     * Set on each down event in getEventRect; only the steel-pen branch of computeStrokeWidth
     * reads it, so pressure-based widths apply only after a stylus contact was detected.
     */
    private boolean isStylusDown;
    protected Context context;
    protected PanelManager panelManager;

    static final Paint.Style fillStyle = Style.FILL;
    //速度
    public static final int maxVelocity = PaintView.is4k ? 16 : 8;


    /*
     * 控制点
     * */
    public ArrayList<StrokeState> points = new ArrayList<StrokeState>();

    public ArrayList<StrokeState> tempPoints = null;

    /**
     * The previously accepted point; its angle holds the previous width, which addPoint uses to
     * limit width jumps, and the move and up handlers measure d1 from its position.
     */
    public StrokeState lastPoint = null;

    //当前的笔样式
    protected PenType penType = PenType.TYPE_STEEL_PEN;
	/*
	 * 进行笔画的曲线插值
	 */
    public Curve3 smoother = null;
    /**
     * Only read here: when true, computeStrokeWidth returns a fixed getScale()/2 instead of a
     * pressure or speed width.
     */
    private boolean inputActive = false;
    /*
     * 画笔部件
     * */
    ThickLineShape strokeState = null;
    /**
     * Image-space distance moved since the last ACTION_DOWN; while it is under 5, each move width
     * is scaled by 0.3 + distanceSum/10, so after 2 units the factor is 0.5 and the stroke start
     * tapers in.
     */
    private float distanceSum = 0;

    public AbstractPen(Context context, PanelManager panelManager) {
        this.context = context;
        this.panelManager = panelManager;
    }
    //根据压力得到准确的宽幅

    private float pressureToWidth(float pressure, float width) {

        // On pads, pressures below 0.03 give a fixed 3% of the width; otherwise a degree-ten
        // polynomial in the pressure, chosen by the pen curve level, is scaled by twice the width.
        // Off pads a logistic curve 2.5/(1+e^(-2(2p-0.8))) is used: pressure 0.4 makes the
        // exponent 0, the curve 1.25, and the result 2.5 times the width.
        if (PaintView.isPad()) {

            if (pressure < 0.03) {
                return width * 0.03f;
            }
            float newWidth = 0;
            double curveVariable = 0;
            double pressureTemp = pressure;
            int level = panelManager.getPenCurveLevel();
            // default is listed first, but Java still matches case 2 and case 0 exactly; every
            // other level uses the first polynomial.
            switch (level) {
                default:
                    curveVariable = -1085.0152109412186*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +7197.487122771152*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -19759.00940811889*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +29490.251822831626*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -26242.2949148719*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +14291.845064196166*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -4687.998612601513*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +875.4511558809212*pressureTemp*pressureTemp*pressureTemp
                            -85.15486382063474*pressureTemp*pressureTemp
                            +5.535707089766934*pressureTemp
                            +0.0018919548078028367;
                    break;
                case 2:
                    curveVariable = 1199.5281547941704*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -7956.587713190485*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +21868.77916108832*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -32780.821276496834*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +29502.664095127424*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -16484.92826090636*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +5702.584091484678*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -1176.8629367149013*pressureTemp*pressureTemp*pressureTemp
                            +132.17638892586362*pressureTemp*pressureTemp
                            -5.649731771113453*pressureTemp
                            +0.2182276649041492;
                    break;
                case 0:
                    curveVariable = 1234.3193698921632*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -7888.714322612646*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +20728.712100263707*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -29471.84230547209*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +24912.379144340164*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -12902.329292112168*pressureTemp*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            +4078.1433242478324*pressureTemp*pressureTemp*pressureTemp*pressureTemp
                            -772.5153829902595*pressureTemp*pressureTemp*pressureTemp
                            +86.8224425473787*pressureTemp*pressureTemp
                            -4.086993437930365*pressureTemp
                            +0.21203454505355082;
                    break;
            }
            // The polynomial value acts as a multiplier on twice the base width.
            newWidth = (float) curveVariable * width * 2;
            return newWidth;
        } else {
            //逻辑公式
            double value = 2.5 / (1 + Math.pow(Math.E, -2 * (pressure * 2 - 0.8)));
            return (float) value * width * 2;
        }
    }

    /**
     * Passes -1,-1 as the position so computeStrokeWidth skips the distance-from-first-point
     * measurement and uses its default distance; the down handler then scales this result by 0.2.
     */
    private float widthForEvent(int nIndex, int nPointerCount, MotionEvent event) {
        return computeStrokeWidth(nIndex, nPointerCount, -1, -1, event);
    }

    /**
     * Creates each helper only when it is null, so calling this on every event keeps the current
     * stroke's state; predictor and pathHelper, which are set to null when a stroke ends, are
     * rebuilt here before the next down event uses them.
     */
    private void initHelpers() {
        if (smoother == null) {
            smoother = new Curve3();
        }
        if (lastPoint == null) {
            lastPoint = new StrokeState(0, 0);
        }
        if (strokeState == null) {
            strokeState = new ThickLineShape();

        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();

        }
        if (predictor == null) {
            predictor = new PathPrediction();
        }
        if (pathHelper == null) {
            pathHelper = new PathHelp(2.0F);
        }
    }

    /**
     * Drops the accumulated movement samples so the next stroke's speeds are not influenced by the
     * previous stroke.
     */
    private void resetVelocity() {
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
    }

    /**
     * Packs the page index, position, width and distance into a JSON object and passes it to
     * panelManager with event code 28; any exception while building it is swallowed so drawing
     * continues.
     */
    private void sendDotEvent(float x, float y, float w, float d) {
        try {
            ByteArrayOutputStream pointArrayStream = new ByteArrayOutputStream();
            pointArrayStream.write(Utils.intToByteArray(pageIndex));
            pointArrayStream.write(Utils.floatToByte(x));
            pointArrayStream.write(Utils.floatToByte(y));
            pointArrayStream.write(Utils.floatToByte(w));
            pointArrayStream.write(Utils.floatToByte(d));
            JSONObject jobject = new JSONObject();
            jobject.put("id", pageIndex);
            jobject.put("x", x);
            jobject.put("y", y);
            jobject.put("w", w);
            jobject.put("d", d);
            panelManager.handleEventListener(28, null, jobject);
        } catch (Exception e) {

        }
    }

    /**
     * 页面事件到内容层的转换
     *
     * @param event
     * @param imageMat
     * @param index
     * @return
     */
    public FloatPoint toInputPoint(MotionEvent event, TransformMatrix imageMat, int index) {
        // Converts the pointer's view coordinates into image coordinates through panelManager and
        // keeps that pointer's pressure and tool type.
        float x = event.getX(index);
        float y = event.getY(index);
        float x_out = panelManager.toImagePosX(x);
        float y_out = panelManager.toImagePosY(y);
        return new FloatPoint(x_out, y_out, event.getPressure(index), event.getToolType(index));
    }

    /**
     * 画点
     *
     * @param c1
     * @param paint
     * @param p1
     * @param imageMat
     */
    public Rect drawDot(Canvas c1, Paint paint, StrokeState p1, TransformMatrix imageMat) {

        // Copies the paint so switching to FILL does not change the shared Paint that createPaint
        // returns.
        Paint lpaint = new Paint(paint);

        lpaint.setStyle(Style.FILL);
        // getDotRadius ignores its argument, so the dot has a fixed 0.40 image-space radius,
        // multiplied by the matrix's x scale to get screen pixels.
        float radius = getDotRadius(getScale());
        float zx = imageMat.scaleX;


        // The returned dirty rectangle is in image coordinates and is sized from the point's
        // stored width, not from the drawn radius.
        Rect result = dirtyRectAt(p1, zx);

        c1.drawCircle(panelManager.toScreenPosX(p1.x), panelManager.toScreenPosY(p1.y), radius * zx, lpaint);
        return result;
    }


    /**
     * Draws from the point before index to index, passing getScale() as the width argument.
     */
    protected Rect drawSegmentAt(Canvas c1, int index, Paint paint, TransformMatrix imageMat) {
        return drawSegmentWidth(c1, index - 1, index, imageMat, getScale());
    }

    public int getPenAlpha() {
        return penInfo.getAlpha();
    }

    public Paint createPaint() {

        // Reconfigures the Paint returned by FunPen.getSharedPaint() instead of creating a new
        // one, so its color, alpha and width are set again on every call.
        Paint p = FunPen.getSharedPaint();
        p.setColor((penInfo.getColor()));
        p.setAlpha(penInfo.getAlpha());
        p.setDither(true);
        p.setAntiAlias(true);
        p.setStrokeWidth(penInfo.getWidth());
        // Round caps and joins are set only outside accelerated mode.
        if (!PaintView.isAccelerate()) {
            p.setStrokeCap(Cap.ROUND);
            p.setStrokeJoin(Join.ROUND);
        }
        return p;
    }

    /**
     * Builds a square around the point whose half-size is the stored width, clamped to at least 1,
     * with edges truncated by the int cast: x=10.7, y=5, width 0.5 gives Rect(9,4,11,6).
     */
    Rect dirtyRectAt(StrokeState state, float zoomK) {
        float innerr = state.angle;
        float x = state.x;
        float y = state.y;
        if (innerr < 1) {
            innerr = 1;
        }
        float l = x - innerr,
                u = x + innerr;
        float t = y - innerr,
                b = y + innerr;
        Rect result = new Rect((int) (l),
                (int) (t),
                (int) (u),
                (int) b);
        return result;
    }

    /**
     * Subclasses draw from point begin to point curr with the given width and return the changed
     * area.
     */
    protected abstract Rect drawSegmentWidth(Canvas c1, int begin, int curr, TransformMatrix imageMat, float width);

    /**
     * 画笔绘画
     *
     * @param canvas
     * @param begin
     * @param end
     * @param paint
     * @param imageMat
     * @return
     */
    protected abstract Rect drawSegment(Canvas canvas, int begin, int end, Paint paint, TransformMatrix imageMat);

    /**
     * drawAndRecord sets this false before repainting its live preview, and drawPreview sets it
     * true before the final draw of the stroke.
     */
    public abstract void setRenderFlag(boolean flag);

    /**
     * Called by addPoint with the per-point distance d1 and a copy of the new point that already
     * carries its smoothed width.
     */
    protected abstract void appendToPath(float speed, StrokeState state);

    public PenType getPenType() {
        return penType;
    }

    //计算笔宽
    public float computeStrokeWidth(int nIndex, int nPointerCount, float currX, float currY, MotionEvent eventLisener) {

        // Cases are tried in order: the first few points, nite-writer, normal pen, active input,
        // steel pen with stylus pressure, then speed-based widths. Callers pass points.size() as
        // nPointerCount and the pointer index as nIndex.
        float inputWidth = getScale();

        float w = 1;

        float pressure = eventLisener.getPressure(nIndex);

        // Because this receives the stroke's point count, the branch covers the first points of a
        // stroke: off pads it always returns a tenth of the scale; on pads only a pressure of
        // exactly 1 or below 0.001 returns half the scale.
        if (nPointerCount <= 3) {
            if (PaintView.isPad()) {

                //压感的值为0或1的时候，做特殊处理，返回半个宽幅值
                if (Utils.isFloatEqual(1.0f, pressure) || pressure < 0.001) {
                    //笔刚刚落下
                    return 0.5f * inputWidth;
                }
            } else {
                return 0.1f * inputWidth;
            }
        }
        if (isNiteWriterPen()) {
            return getScale() * 2;
        } else if (panelManager.isNormalPen()) {
            return getScale() / 2;
        } else if (isInputActive()) {
            return getScale() / 2;
        } else if (getPenType() == PenType.TYPE_STEEL_PEN && (eventLisener != null) && isStylusDown) {
            // For pointer index 0 or 1 the pressure is floored at 0.05 so a light first contact
            // still produces a visible line.
            if (nIndex <= 1 && pressure < 0.05) {
                pressure = 0.05f;
            }

            return pressureToWidth(pressure, inputWidth);
        }

        // These velocities come from the last computeCurrentVelocity call in the move handler,
        // with each axis capped at maxVelocity; the magnitude is then raised to at least 4.
        float xVel = velocityTracker.getXVelocity();
        float yVel = velocityTracker.getYVelocity();
        float maxSpeed = (float) Math.sqrt(xVel * xVel + yVel * yVel);

        if (maxSpeed < 4) {
            maxSpeed = 4;
        }
        float maxDevation = 12;
        if (PaintView.isPad()) {

            // Higher speed gives a thinner line: speed 4 makes the exponent -3.33 and the width
            // (1.2/0.316 - 2) ≈ 1.80 times the scale, while speed 12 gives about 0.89 times.
            w = (float) (1.2f / (Math.pow(Math.E, -2 * (1 + (maxDevation - maxSpeed) / (maxDevation - 0))) + 0.28f));
            w = Math.max(0, w - 2);
            w *= inputWidth;
            return w;
        }

        float minDimension = 0;
        // dist1 defaults to a value just above scaleByPressure(scale), and is replaced by the
        // distance to the stroke's first point when a real position is given. With scale 2 the
        // default is 2; at speed 4 minDimension is 1.67 so this branch is skipped, but at speed 8
        // it is 3.33 and the near-start widths apply.
        StrokeState firstPoint = this.points.get(0);
        float dist1 = scaleByPressure(getScale()) + 1;
        if (firstPoint != null && !((currX < 0 || currY < 0))) {
            dist1 = (float) Math.hypot(currX - firstPoint.x, currY - firstPoint.y);
        }
        minDimension = scaleByPressure(getScale()) * 2.5f * maxSpeed / 6;
        // Near the stroke start the width depends only on the pen width band: below 3.1 half,
        // below 5 seventy percent, otherwise scaleByPressure of the scale.
        if (dist1 < minDimension) {
            if (inputWidth < 3.1) {
                return inputWidth * 0.5f;
            } else if (inputWidth < 5) {
                return inputWidth * 0.7f;
            } else {
                return scaleByPressure(getScale()) * 1f;
            }
        } else if (panelManager.isOldPen() && !PaintView.is4k) {
            w = PanelUtils.getPencilV(inputWidth, maxSpeed - 4);
            return w;
        } else if (getPenType() == PenType.TYPE_BRUSH) {
            w = PanelUtils.getBrushWidth(inputWidth, maxSpeed, maxVelocity * 2);

            return Math.abs(w) * 2.5f;
        } else {
            // The pen width is subtracted from 1.9 times the scale and floored at scale/2.2; with
            // a scale of 2 the floor is about 0.91.
            w = PanelUtils.getPenWidth(inputWidth, maxSpeed - (PaintView.is4k ? 2 : 1),
                    (PaintView.is4k ? 24f : 12f));
            w = Math.abs(1.9f * inputWidth - w);
            if (w < inputWidth / 2.2f) {
                w = inputWidth / 2.2f;

            }
        }
        return w;
    }

    /**
     * Obtained once in initHelpers, fed every event in getEventRect, and cleared by resetVelocity
     * when a stroke ends.
     */
    private VelocityTracker velocityTracker = null;

    public boolean isInputActive() {
        return inputActive;
    }

    public boolean isNiteWriterPen() {
        return getPenType() == PenType.TYPE_NITE_WRITER;
    }

    /**
     * While fewer than two points exist, the width is kept as given and the smoother is given a
     * curve from lastPoint to p1. After that, the change from the previous width is limited to k
     * times the scale, with k chosen by device and width band: scale 3 gives k 0.25, so a jump
     * from 2.0 to 3.5 (0.5 of the scale) is cut to 2.0 + 0.75 = 2.75.
     */
    public StrokeState addPoint(StrokeState p1, float x1, float y1, float w1, float d1, MotionEvent lisener, int nIndex) {
        if (points.size() < 2) {
            p1.angle = w1;
            smoother.setCurveBetween(lastPoint, p1);

        } else {
            float inputWidth = getScale();
            float k = 0.4f;
            float currW = w1;
            float prev = lastPoint.angle;
            float sub = currW - prev;
            // On pads the tool type of pointer 0 is checked, and replayed points with no event are
            // treated like stylus input.
            if (PaintView.isPad() && (lisener == null || lisener.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)) {
                k = 0.45f;
            } else if ((inputWidth < 2.1f)) {
                if (PaintView.is4k) {
                    k = 0.3f;
                } else {
                    k = 0.4f;
                }
            } else if ((inputWidth < (4 + 0.1))) {
                k = 0.25f;
            } else if ((inputWidth < 6)) {
                k = 0.15f;
            } else if ((inputWidth < 8)) {
                k = 0.1f;

            } else {
                k = 0.08f;
            }
            if ((Math.abs(sub) / inputWidth) > k) {
                //必须矫正
                k = inputWidth * k;
                if (sub > 0) {

                    w1 = prev + k;
                } else {
                    w1 = prev - k;
                }
            }
            p1.angle = w1;
            smoother.copyFrom(p1);

        }
        //把第二个点加进去，注意，这里要比曲线计算，落后一点，所以需要添加第三个点
        if (points.size() == 1) {
            StrokeState t = points.get(0);
            StrokeState tempState = new StrokeState((t.x + x1) / 2, (t.y + y1) / 2);
            tempState.angle = (t.angle + p1.angle) / 2;
            points.add(tempState);
        }
        // A separate copy is passed to appendToPath because p1 is returned and later receives
        // bounds and indices.
        StrokeState ptState = new StrokeState(x1, y1);
        ptState.angle = p1.angle;
        appendToPath(d1, ptState);
        lastPoint = p1;

        return p1;
    }

    private PathPrediction predictor = null;
    /**
     * Persists between drawAndRecord calls and holds the screen-space area of the last preview, so
     * the next call clears and repaints that area as well.
     */
    private Rect dirtyRect = new Rect();

    /**
     * Records one move point: smooths and appends it, draws the new segments, then optionally
     * repaints a screen-space preview toward the predicted pointer position and reports the point
     * when in a room.
     */
    public Rect drawAndRecord(Canvas canvas, float castW, float castH, float wf, float d, boolean isReco, MotionEvent lisener, int pointerIndex) {
        // The count is taken before the point is added, so the segment drawn below starts at the
        // last point that already existed.
        strokeState.pointCount = points.size();
        StrokeState p1 = new StrokeState(castW, castH);
        if (lisener != null) {

            addPoint(p1, castW, castH, wf, d, lisener, pointerIndex);
        } else {
            addPoint(p1, castW, castH, wf, d, null, 0);
        }

        if (predictor == null) {
            predictor = new PathPrediction();
        }
        // The predictor learns only from single-pointer events; multi-touch or replayed points
        // without an event clear its history.
        if (lisener != null && lisener.getPointerCount() == 1) {
            predictor.onTouch(panelManager, lisener);
        } else {
            predictor.clearPoints();
        }
        //增加了一个点，这时候应该画出2个线段。线段的创建规则是：
        //1.一个点以上
        //2.处于前后的线段
        int st = strokeState.pointCount > 0 ? strokeState.pointCount - 1 : 0;
        Rect r1 = drawSegment(canvas, st, points.size() - 1, createPaint(), panelManager.getShapeMatrix());
        // If the subclass reported no change, a square of the scale around the point is used as
        // the dirty area.
        if (r1.isEmpty()) {
            float inputWidth = getScale();
            r1.set((int) (castW - inputWidth), (int) (castH - inputWidth), (int) (castW + inputWidth), (int) (castH + inputWidth));
        }
        p1.bounds.set(r1);
        p1.strokeIndex = strokeState.pointCount;
        p1.colorIndex = points.size() - 1;
        strokeState.cursorX = castW;
        strokeState.cursorY = castH;
        Rect original = new Rect();
        original.set(r1);
        Rect old = new Rect();
        Rect rectBounds = new Rect(r1);
        // The preview is drawn on a screen canvas, so its bounds are converted to screen
        // coordinates.
        panelManager.rectToScreenPos(rectBounds);

        // Holds the canvas monitor so other code that synchronizes on the same Canvas cannot draw
        // while the area is cleared and repainted.
        synchronized (canvas) {

            // The preview block runs only when isEnablePathPrediction() returns false.
            if (!panelManager.isEnablePathPrediction()) {
                setRenderFlag(false);
                canvas.save();
                float osX = 0, osY = 0;
                osX = predictor.getTargetX();
                osY = predictor.getTargetY();
                StrokeState lastpt = null;
                lastpt = points.get(points.size() - 1);
                float screenX = panelManager.toScreenPosX(lastpt.x),
                        screenY = panelManager.toScreenPosY(lastpt.y);

                // Without a prediction, the preview target is the current point's own screen
                // position.
                if (!predictor.isHasPrediction()) {
                    osX = panelManager.toScreenPosX(castW);
                    osY = panelManager.toScreenPosY(castH);
                }
                // predictedBounds is copied before the old dirtyRect is merged in, so the next
                // call only has to clear this call's area.
                rectBounds.union((int) osX, (int) osY);
                Rect predictedBounds = new Rect(rectBounds);

                rectBounds.union(dirtyRect);
                r1.union(dirtyRect);

                // The area is padded by 4dp, clipped, and cleared with CLEAR, after which every
                // active brush and network pen redraws into it.
                PanelUtils.rectAddWidth(rectBounds, Utils.dpiTopixel(context, 4));
                canvas.clipRect(rectBounds);

                Paint clearPaint = new Paint();
                clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
                canvas.drawRect(rectBounds, clearPaint);

                for (DrawTool dt : FunPenAction.brushes) {
                    dt.draw(canvas, panelManager.getShapeMatrix());
                }


                java.util.List<FunPen> alfp = panelManager.getNetPaintingPens();
                for (FunPen dt : alfp) {
                    dt.draw(canvas, panelManager.getShapeMatrix());
                }


                int size = points.size();
                // Needs more than three points and a single pointer; pathHelper builds a curve
                // from the second-to-last point through the current point to the predicted target,
                // stroked at 1.2 times the current screen width.
                if (predictor != null && predictor.canPrediction() && size > 3 && lisener.getPointerCount() == 1 && pathHelper != null) {
                    Paint paint = createPaint();
                    float sw = panelManager.toScreenWidth(lastpt.angle);
                    paint.setStrokeWidth(sw * 1.2f);
                    paint.setStyle(Style.STROKE);
                    StrokeState bb = points.get(size - 2);
                    float lastSX = panelManager.toScreenPosX(bb.x);
                    float lastSY = panelManager.toScreenPosY(bb.y);
                    pathHelper.onTouch(lastSX, lastSY, MotionEvent.ACTION_DOWN);

                    float nowSX = panelManager.toScreenPosX(castW);
                    float nowSY = panelManager.toScreenPosY(castH);
                    pathHelper.midFactor = 0.5f;
                    pathHelper.onTouch(nowSX, nowSY, MotionEvent.ACTION_MOVE);
                    pathHelper.onTouch(osX, osY, MotionEvent.ACTION_MOVE);

                    Path mPath = new Path();
                    pathHelper.addToPath(mPath);
                    canvas.drawPath(mPath, paint);

                }

                dirtyRect.set(predictedBounds);

                canvas.restore();
            }

        }

        // When recording in a room, the move point's position, width and distance are sent with
        // event code 27, and any exception is swallowed.
        if (isReco && panelManager.isInRoom()) {
            //记忆流程
            //		传递一个点的信息
            try {
                ByteArrayOutputStream pointArrayStream = new ByteArrayOutputStream();
                pointArrayStream.write(Utils.intToByteArray(pageIndex));
                pointArrayStream.write(Utils.floatToByte(castW));
                pointArrayStream.write(Utils.floatToByte(castH));
                pointArrayStream.write(Utils.floatToByte(wf));
                pointArrayStream.write(Utils.floatToByte(d));
                JSONObject jobject = new JSONObject();
                jobject.put("id", pageIndex);
                jobject.put("x", castW);
                jobject.put("y", castH);
                jobject.put("w", wf);
                jobject.put("d", d);
                panelManager.handleEventListener(27, null, jobject);
            } catch (Exception e) {

            }
        }

        // For the nite-writer pen the returned area also covers the previous segment's area, and
        // this segment's original rectangle is kept for the next call.
        if (isNiteWriterPen()) {
            r1.union(dirtyRect);
            r1.union(old);
            dirtyRect.set(original);
        }
        return r1;
    }

    //插值
    public Rect appendInterpolated(Canvas canvas, float castW, float castH, float wf, float d) {

        // Finishes the stroke by sampling the smoother's curve to the end point. It returns an
        // empty rectangle when the smoother is null, which is the case after an earlier call
        // released it, until drawAt creates a new one.
        Rect result = new Rect();
        if (smoother == null) {
            return result;
        }
        int st = points.size() - 1;
        if (st < 0) {
            st = 0;
        }

        //第二个点

        StrokeState stateTo = new StrokeState(castW, castH);
        stateTo.angle = wf;
        smoother.copyFrom(stateTo);
        float inputWdith = getScale();
        float drawLevel = 1;
        // The sampling step shrinks as the distance d grows: below 2 one sample, below 5 a step of
        // 0.5, below 10 a step of 5/d, below 30 a step of 7/d, otherwise 8/d, with wide pens
        // stepping more finely. For d=20 the step is 0.35, giving samples at 0, 0.35 and 0.7; with
        // a width above 5.9 it is 0.28, giving four samples.
        if (d < 2) {
            drawLevel = 1;
        } else if (d < 5) {
            drawLevel = 0.5f;
        } else if (d < 10) {
            drawLevel = d / 5f;
            drawLevel = 1 / drawLevel;
        } else if (d < 30) {
            drawLevel = d / 7f;
            drawLevel = 1 / drawLevel;

            if (inputWdith > 5.9f) {
                drawLevel *= 0.8f;
            }

        } else {
            drawLevel = d / 8f;
            drawLevel = 1 / drawLevel;

            if (inputWdith > 5.9f) {
                drawLevel *= 0.7f;
            }
        }

        smoother.update();

        // Off pads, or with at most one point, the end point is appended directly without
        // interpolation.
        if (!PaintView.isPad() || points.size() <= 1) {
            StrokeState nextState = new StrokeState(castW, castH);
            nextState.angle = wf;
            points.add(nextState);
        } else {
            float lastX = Float.NaN, lastY = Float.NaN;

            for (float i = 0; i < 1; i += drawLevel) {//从微观层面

                StrokeState p = smoother.evaluate(i);


                // A sample is skipped when it lies within 0.1 on both axes of the last added
                // sample, which avoids duplicate points.
                if ((Math.abs(lastX - p.x) < 0.1f && Math.abs(lastY - p.y) < 0.1f) && lastX != Float.NaN) {

                } else {
                    lastX = p.x;
                    lastY = p.y;
                    points.add(p);
                }
            }
        }
        stateTo.strokeIndex = st + 1;
        stateTo.colorIndex = points.size() - 1;
        // The segment is drawn from the last point that existed before this call to the newest
        // one.
        strokeState.pointCount = st;
        Rect r1 = drawSegment(canvas, st, points.size() - 1, createPaint(), panelManager.getShapeMatrix());
        result.set(r1);
        stateTo.bounds.set(r1);
        // The smoother is released and cleared, so it serves a single end-of-stroke pass.
        smoother.release();
        smoother = null;

        return result;
    }

    @Override
    public PointF getPoint(int pointIndex) {
        // Returns a new PointF for indices inside the list and null for any index out of range.
        if (points != null && pointIndex >= 0 && pointIndex < points.size()) {
            StrokeState state = points.get(pointIndex);
            return new PointF(state.x, state.y);
        }
        return null;

    }

    //缩小笔宽
    public static float scaleByPressure(float inputWidth) {
        // Scales the width by band: below 5 by 0.5, below 8 by 0.6, otherwise by 0.7, so 6 gives
        // 3.6.
        float scale = 0;
        scale = (inputWidth < 5.0f ? 0.5f : (inputWidth < 8 ? 0.6f : 0.7f));
        scale *= inputWidth;
        return scale;
    }

    @Override
    public float getScale() {
        // Pen widths up to 1.1 map to a fixed 0.7; larger widths are halved, so 4 gives 2.
        return (penInfo.getWidth() <= 1.1f) ? (0.7f) : (penInfo.getWidth() / 2);
    }

    //点的半径
    public static float getDotRadius(float inputWidth) {
        // The argument is ignored; every dot uses the same radius.
        float disMin = 0.40f;
        return disMin;
    }
    private PathHelp pathHelper = null;

    //绘画入口，笔刷落笔
    @Override
    public Rect drawAt(Canvas canvas, float castX, float castY, float width1, boolean isReco) {
        // Starts a stroke: snapshots the canvas for the nite-writer pen, resets the point list and
        // smoother, adds the first point with its bounds and draws a dot there.
        initHelpers();
        long downTime = System.currentTimeMillis();


        // The static cachedBitmap is created once at the panel's size on first use, then cleared
        // and filled with the current bitmap at each nite-writer stroke start.
        if (isNiteWriterPen()) {
            if(cachedBitmap==null){
                cachedBitmap = Bitmap.createBitmap(panelManager.getWidth(), panelManager.getHeight(), Config.ARGB_8888);
            }

            Canvas lcav = new Canvas();
            lcav.setBitmap(cachedBitmap);
            lcav.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            lcav.drawBitmap( panelManager.getCurrentBitmap(), 0, 0, new Paint());

        }

        // Resetting the count and clearing the points makes later segment indices start from this
        // stroke's first point.
        strokeState.pointCount = 0;
        points.clear();

        smoother = new Curve3();
        lastPoint = new StrokeState(0, 0);
        StrokeState state = new StrokeState(castX, castY);

        state.angle = width1;

        float innerr = 1 * width1;
        float erX = innerr, erY = innerr;

        // The first point's bounds are a square with half-size equal to its width.
        state.bounds.set((int) (castX - erX), (int) (castY - erY), (int) (castX + erX), (int) (castY + erY));
        state.strokeIndex = 0;
        state.colorIndex = 1;

        points.add(state);
        lastPoint = state;
        strokeState.cursorX = castX;
        strokeState.cursorY = castY;
        drawDot(canvas, createPaint(), points.get(0), panelManager.getShapeMatrix());
        Rect result = new Rect();

        result.set(points.get(0).bounds);


        // In a room, the down point is reported with event code 26, adding the pen alpha, the
        // layer and the pen type's ordinal to the position and width.
        if (isReco && panelManager.isInRoom()) {
            //记忆流程
            //		传递一个点的信息
            try {
                ByteArrayOutputStream pointArrayStream = new ByteArrayOutputStream();
                pointArrayStream.write(Utils.intToByteArray(pageIndex));

                pointArrayStream.write(Utils.floatToByte(castX));
                pointArrayStream.write(Utils.floatToByte(castY));
                pointArrayStream.write(Utils.floatToByte(width1));
                pointArrayStream.write(Utils.intToByteArray(getLayer()));
                pointArrayStream.write(Utils.floatToByte(getPenAlpha()));

                JSONObject jobject = new JSONObject();
                jobject.put("id", pageIndex);
                jobject.put("x", castX);
                jobject.put("y", castY);
                jobject.put("w", width1);
                jobject.put("a", getPenAlpha());
                jobject.put("c", getLayer());
                jobject.put("t", getPenType().ordinal());
                panelManager.handleEventListener(26, null, jobject);
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Static, so one snapshot bitmap is shared by every pen instance.
     */
    private static  Bitmap cachedBitmap = null;//注意不回收

    @Override
    public Rect drawScaled(Canvas canvas, float castX, float castY, float width, float d, boolean isReco) {
        // Replays a point without a MotionEvent; with a null event, addPoint takes the stylus path
        // on pads and the predictor history is cleared.
        Rect r = drawAndRecord(canvas, castX, castY, width, d, isReco, null, 0);
        return r;

    }

    boolean isActive = true;
    /**
     * Set true by a down event and false when drawPreview runs.
     */
    boolean drawingPending = false;
    @Override
    public Rect getEventRect(PanelManager manager, MotionEvent event, int pointerIndex) {

        // The action is normalized first: events whose action index is another pointer become
        // moves, any event while not dragging becomes a down so a stroke always starts, and downs
        // during a stroke become moves so only one pointer drives it.
        initHelpers();
        Rect result = new Rect();
        Canvas canvas = manager.getWorkingCanvas();
        velocityTracker.addMovement(event);

        int action = event.getActionMasked();

        if (pointerIndex != event.getActionIndex()) {
            action = MotionEvent.ACTION_MOVE;
        }
        if (!strokeState.dragging) {
            action = MotionEvent.ACTION_DOWN;
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            action = MotionEvent.ACTION_MOVE;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (action == MotionEvent.ACTION_DOWN) {
                    // Only a true ACTION_DOWN resets the move counter and the taper distance.
                    strokeState.mode = 0;
                    distanceSum = 0;
                }

                drawingPending = true;
                predictor.onTouch(manager, event);

                pathHelper.onTouch(event);

                strokeState.dragging = true;
                FloatPoint downPoint = toInputPoint(event, panelManager.getShapeMatrix(), pointerIndex);
                // In accelerated mode a pressure at or below 0.999 on the event's first pointer
                // counts as stylus contact; otherwise the acting pointer must be a stylus with
                // positive pressure.
                float inputPressure = event.getPressure();
                int inputToolType = event.getToolType(event.getActionIndex());
                if (!PaintView.isAccelerate()) {
                    if (inputToolType == MotionEvent.TOOL_TYPE_STYLUS
                            && event.getPressure(event.getActionIndex()) > 0) {
                        isStylusDown = true;
                    } else {
                        isStylusDown = false;
                    }
                } else {
                    if (inputPressure <= 0.999f) {
                        isStylusDown = true;
                    } else {
                        isStylusDown = false;
                    }
                }

                // The first point's width is a fifth of the computed width, so the stroke begins
                // thin.
                float width = widthForEvent(pointerIndex, points.size(), event);
                width *= 0.2f;
                result.set(drawAt(canvas, downPoint.x, downPoint.y, width, true));

                break;
            case MotionEvent.ACTION_MOVE:

                // Velocities are measured per 16 ms (32 ms on 4k) with each axis capped at
                // maxVelocity, feeding the speed branch of computeStrokeWidth.
                velocityTracker.computeCurrentVelocity(PaintView.is4k ? 32 : 16, maxVelocity);

                float castX = panelManager.toImagePosX(event.getX(pointerIndex));
                float castY = panelManager.toImagePosY(event.getY(pointerIndex));

                strokeState.mode++;

                // Screen-space distance from the last recorded point, whose position drawAndRecord
                // stores in cursorX and cursorY.
                float dis_x = (float) Utils.pointDistance(castX, castY, strokeState.cursorX, strokeState.cursorY);
                dis_x = panelManager.toScreenWidth(dis_x);

                // For a single pointer, the first four moves are dropped while they stay under 1dp
                // from the cursor and the stroke already has points; the first larger move sets
                // mode to 5, which ends this check for the stroke.
                if (event.getPointerCount() == 1 && strokeState.mode <= 4) {
                    if (dis_x < Utils.dpiTopixel(context, 1) && points.size() > 1) {
                        return new Rect();
                    } else {
                        strokeState.mode = 5;
                    }
                }
                if (dis_x > 0.01) {

                    FloatPoint inputPoint = toInputPoint(event, panelManager.getShapeMatrix(), pointerIndex);

                    float width1 = computeStrokeWidth(pointerIndex, points.size(), inputPoint.x, inputPoint.y, event);
                    float d1 = (float) Math.hypot(inputPoint.x - lastPoint.x, inputPoint.y - lastPoint.y);

                    distanceSum += d1;

                    float factor = 1;

                    if (distanceSum < 5){
                        factor = 0.3f + distanceSum / 10f;
                        width1 *= factor;
                    }

                    //添加序列点
                    Rect dra = drawAndRecord(canvas, inputPoint.x, inputPoint.y, width1, d1, true, event, pointerIndex);
                    result.set(dra);

                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (action == MotionEvent.ACTION_UP) {
                    // On the final up, the working canvas is released unless network pens are
                    // still drawing, and the predictor gets the up event if it holds a prediction.
                    if (!panelManager.hasNetPens()) {
                        panelManager.releaseWorkingCanvas();
                    }

                    if(predictor!=null&&predictor.isHasPrediction()){
                        predictor.onTouch(panelManager, event);
                    }
                }
                if (points.size() >= 1) {

                    FloatPoint inputPoint = toInputPoint(event, panelManager.getShapeMatrix(), pointerIndex);
                    float d1 = (float) Math.hypot(inputPoint.x - lastPoint.x, inputPoint.y - lastPoint.y);
                    // The end width is 0.3 of the scale, or 0.3 of the pressure-curve width for a
                    // stylus, and the stroke is finished on panelManager.getCanvas().
                    float width2 = getScale() * 0.3f;
                    if (event.getToolType(pointerIndex) == MotionEvent.TOOL_TYPE_STYLUS) {
                        width2 = pressureToWidth(event.getPressure(pointerIndex), getScale()) * 0.3f;
                    }
                    Rect dra = drawPreview(panelManager.getCanvas(), inputPoint.x, inputPoint.y, width2, d1, true);
                    result.set(dra);

                } else {
                    result.setEmpty();
                }

                // In a room, a stroke that ended with a single point sends a dot event with
                // all-zero values.
                if(panelManager.isInRoom()){
                    if (this.points.size() == 1) {
                        sendDotEvent(0, 0, 0, 0);
                    }
                }

                // Nulling the predictor and clearing the velocity tracker end the stroke;
                // initHelpers recreates the predictor on the next event.
                predictor = null;
                resetVelocity();
                strokeState.dragging = false;
                break;

            default:
                // Other actions are handled by DrawTool.
                result = super.getEventRect(manager, event, pointerIndex);
                break;
        }

        return result;

    }

    @Override
    public Rect drawPreview(Canvas canvas, float castW, float castH, float wf, float d, boolean isReco) {

        // Chooses an end target and finishes the stroke through appendInterpolated. With more than
        // two points and a prediction, the predicted screen point is converted to image space,
        // pathHelper's last point replaces it if that lies farther from the last stroke point, and
        // the width is halved.
        int size = points.size();

        //必须按照3个点以上才开始绘制
        StrokeState firstState = null;
        drawingPending = false;
        if (points.size() > 2) {
            firstState = points.get(points.size() - 1);
        }
        float osX, osY;

        if (firstState != null && predictor != null && predictor.isHasPrediction()) {

            osX = panelManager.toImagePosX(predictor.getTargetX());
            osY = panelManager.toImagePosY(predictor.getTargetY());

            if (pathHelper != null) {
                float l = (float) Utils.pointDistance(osX, osY, firstState.x, firstState.y);

                float osX1 = panelManager.toImagePosX(pathHelper.mLastx);
                float osY1 = panelManager.toImagePosY(pathHelper.mLasty);


                float l1 = (float) Utils.pointDistance(firstState.x, firstState.y, osX1, osY1);

                if (l1 - l > 0) {
                    osX = osX1;
                    osY = osY1;
                }

            }
            wf /= 2;
        } else {

            //实际的位置
            osX = castW;
            osY = castH;
            StrokeState lastState = null;

            // With at least six points and no prediction, the end point is extrapolated from the
            // last two points, reaching one point further back when they nearly coincide (within
            // 0.3) or when the angle between the last two steps is between 0 and 45 degrees.
            if (size >= 6) {
                //进行条件式预测
                lastState = points.get(size - 1);
                StrokeState lastState2 = points.get(size - 2);
                StrokeState bq = null;
                int indexPos = 2;
                if (Utils.pointDistanceC(lastState, lastState2) < 0.3) {
                    indexPos = 3;
                    lastState2 = points.get(size - 3);
                }
                bq = points.get(size - indexPos - 1);


                float angleFil = (float) PathPrediction.angleBetween2Lines(new PointF(lastState.x, lastState.y),
                        new PointF(lastState2.x, lastState2.y),
                        new PointF(bq.x, bq.y));

                if (angleFil < 45 & angleFil > 0) {
                    lastState = lastState2;
                    lastState2 = bq;
                }

                double dis = Utils.pointDistanceC(lastState, lastState2);

                float disT = lastState.x - lastState2.x;
                float disY = lastState.y - lastState2.y;
                // Each axis of the step is clamped to plus or minus 2dp, and the step is tripled
                // when the two points are within 0.3: a step of 0.2 becomes an offset of 0.6. The
                // width is floored at 0.4.
                float blen = Utils.dpiTopixel(context, 2);
                if (Math.abs(disT) > blen) {
                    if (disT > 0) {
                        disT = blen;
                    } else {
                        disT = -blen;
                    }
                }
                if (Math.abs(disY) > blen) {
                    if (disY > 0) {
                        disY = blen;
                    } else {
                        disY = -blen;
                    }
                }
                int level = 1;
                if (dis < 0.3) {
                    level = 3;
                }

                osX = lastState.x + (disT * (level));
                osY = lastState.y + (disY * (level));


                if (wf < 0.4) {
                    wf = 0.4f;
                }

            }

        }
        // The predictor's points are cleared and pathHelper is dropped; initHelpers rebuilds it
        // for the next stroke.
        if (this.predictor != null) this.predictor.clearPoints();
        if (pathHelper != null) {
            pathHelper = null;
        }

        // A NaN target from prediction or conversion falls back to the actual up position.
        if (Float.isNaN(osX)) {
            osX = castW;
        }
        if (Float.isNaN(osY)) {
            osY = castH;
        }
        Rect result = null;
        // With more than one point the stroke is interpolated to the target; with a single point
        // the result is just a square of the scale around it.
        if (points.size() > 1) {
            result = appendInterpolated(canvas, osX, osY, wf, d);
        } else {
            firstState = points.get(points.size() - 1);
            float innerr = getScale();
            result = new Rect(
                    (int) (firstState.x - innerr), (int) (firstState.y - innerr),
                    (int) (firstState.x + innerr), (int) (firstState.y + innerr));

        }

        // After the render flag is set, the whole stroke is redrawn except for the nite-writer
        // pen; in a room the up point is then sent with sendDotEvent.
        setRenderFlag(true);
        if (!isNiteWriterPen()) {
            draw(canvas, panelManager.getShapeMatrix());
        }

        if (isReco && panelManager.isInRoom()) {
            //记忆流程
            //		传递一个点的信息
            sendDotEvent(castW, castH, wf, d);

        }
        return result;
    }


}
