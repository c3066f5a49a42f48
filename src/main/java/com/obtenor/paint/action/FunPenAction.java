/*
 * Turns touch events into freehand pen strokes and wraps each finished stroke as an undoable
 * action. onTouch picks which pointers to draw: every pointer when multi-pen is on, only pointer
 * id 0 when it is off. It passes each chosen pointer to processPointer, which keeps one
 * StrokeBlock slot per pointer id, starts a FunStroke tool on down, feeds it thinned history
 * samples and redraws the changed screen area. When a pointer ends, its tool becomes a FunPen
 * owned by a new FunPenAction, whose undo and redo remove or re-add its materials. Static fields
 * are shared by all instances and a background RedrawThread: queueRedraw adds rects and releases
 * the semaphore, and the thread merges them into one screen redraw.
 */
package com.obtenor.paint.action;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.pen.DrawTool;
import com.obtenor.paint.pen.FunStroke;
import com.obtenor.paint.pen.StrokeBlock;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class FunPenAction extends PenAction {
    /**
     * Each queueRedraw and stopRedrawThread call releases one permit, and RedrawThread blocks on
     * acquire, so each request wakes the thread once.
     */
    private static Semaphore signal = new Semaphore(0);
    /**
     * Guarded by synchronizing on the list itself; queueRedraw appends and RedrawThread drains it.
     */
    private static List<Rect> pendingRects = new ArrayList<>();
    /**
     * Weak, so the thread does not keep the panel reachable; once get() returns null the thread
     * returns.
     */
    private static WeakReference<PanelManager> managerRef = null;
    private static RedrawThread redrawThread = null;
    private static Disposable pendingDisposable = null;
    private static Rect dirtyRect2 = new Rect();
    /**
     * Tools of strokes still in progress: cleared on every down event in onTouch, added when
     * processPointer creates a tool, removed when that pointer ends.
     */
    public static List<DrawTool> brushes = new ArrayList<>();
    private PenInfo penInfo2 = new PenInfo();
    /**
     * Per-pointer slots indexed by pointer id; transient, and recreated lazily wherever it is
     * found null.
     */
    private transient TouchPaintData touchData = new TouchPaintData();
    /**
     * Union of the screen rects of pens finished during the current gesture; created lazily in
     * processPointer and read by flushStroke and clearPointStates.
     */
    private transient Rect strokeRect = null;
    /**
     * FunPen materials finished in the current gesture; cleared on down and on up.
     */
    private List<FunPen> pens = new ArrayList();
    /**
     * Highest pointer id seen since the last down; -1 means no active stroke, and it bounds the
     * slot loops in getBrushes and getTouchedIds.
     */
    private int maxPointerIndex = -1;
    /**
     * Counts processPointer calls since the last down; the accelerated down path flushes batchRect
     * on every third call.
     */
    private int pointCounter = 0;
    private Rect batchRect = new Rect();
    /**
     * Reset on down; when set, gesture end and flushStroke clear pens and call reDraw on the
     * panel.
     */
    private boolean needsRedraw = false;
    private long downTime = 0;
    private long eventTime = 0;
    /**
     * Pen width captured on down and restored with setPenWidth when the gesture ends or is
     * cancelled.
     */
    private float savedPenWidth = 0;
    /**
     * lastX/lastY and prevX/prevY hold the two previous positions; with the current point they
     * give the turn angle that sets the history step.
     */
    private float lastX = 0;
    private float lastY = 0;
    private float prevX = 0;
    private float prevY = 0;
    private boolean multiPen = false;
    /**
     * Time of the last transparent-background down, so screenshots are at most one per 2000 ms of
     * continuous tapping.
     */
    private long lastTapTime = 0;
    /**
     * Decided on ACTION_DOWN when path prediction is enabled: true only for a stylus on the
     * non-accelerated path, where it suppresses the partial drawScreen on moves.
     */
    private boolean predicting2 = false;

    // ========================
    // Inner class: TouchPaintData
    // ========================

    public class TouchPaintData {
        /**
         * Fixed pool of 30 StrokeBlocks created up front; pointer ids index it directly, so an id
         * must be below size.
         */
        public int size = 30;
        ArrayList<StrokeBlock> points = null;

        public TouchPaintData() {
            points = new ArrayList();
            for(var i = 0; i < this.size; i++) {
                points.add(new StrokeBlock(new Path(), new Rect()));
            }
        }

        /**
         * Clears only the tools; the paths and bounds objects stay allocated for reuse.
         */
        public void reset()
        {
            for(var i = 0; i < this.size; i++)
                this.points.get(i).tool = null;
        }

        StrokeBlock getPoint(int pointerId) {
            return this.points.get(pointerId);
        }
    }

    // ========================
    // Providers / Lifecycle
    // ========================

    public FunPenAction() {
    }

    /**
     * Used by create to wrap one finished FunPen, so undo and redo act on that material.
     */
    private FunPenAction(FunPen material) {
        materials.add(material);
        init();
    }

    public FunPenAction(DrawTool brush) {
        init();
    }

    public static FunPenAction create(FunPen material) {
        return new FunPenAction(material);
    }

    @Override
    public void init() {
    }

    public static void setReserved(boolean reserved) {
    }

    /**
     * Sets the flag before releasing a permit so the woken thread sees it and returns; clearing
     * the static field lets startRedrawThread create a new thread later.
     */
    public static void stopRedrawThread() {
        if (redrawThread != null) {
            redrawThread.stopped = true;
            signal.release();
            redrawThread = null;
        }
    }

    /**
     * The rect is queued under the lock before the permit is released, so the woken thread finds
     * it; a null rect is accepted and skipped when drained.
     */
    public static void queueRedraw(Rect r) {
        synchronized (pendingRects) {
            pendingRects.add(r);
        }
        signal.release();
    }

    /**
     * Takes the region as strokeRect plus slot 0 bounds before clearStatus empties strokeRect. It
     * then redraws it in image coordinates, converts it to screen coordinates and pushes it to the
     * screen. getBrushes is non-empty only while maxPointerIndex is at least 0.
     */
    @Override
    public void clearPointStates(final PanelManager mgr, boolean draw) {
        if(getBrushes().size() > 0 && draw) {
            Rect rcRegion = new Rect(strokeRect);
            rcRegion.union(touchData.getPoint(0).bounds);
            clearStatus();
            mgr.reDraw(rcRegion, false);
            mgr.rectToScreenPos(rcRegion);
            mgr.drawScreen(rcRegion, true);
            if (isAccelerated())
                drawRect(mgr, rcRegion);
        }else {
            clearStatus();
        }
    }

    static private class RedrawThread extends Thread {
        private boolean stopped = false;

        @Override
        public void run() {
            // Reused on each pass and emptied before every drain.
            Rect combined = new Rect();
            while (true) {
                try {
                    signal.acquire();
                    if (stopped) return;
                    PanelManager pm = managerRef.get();
                    if (pm == null) return;
                    // no drawing while the panel is in status 3 or 4
                    if (pm.getStatus() == 3 ||
                        pm.getStatus() == 4) {
                        // While the panel is in status 3 or 4, it sleeps and waits for the next
                        // permit; queued rects stay in the list and are merged on a later wake.
                        Thread.sleep(1000);
                        continue;
                    }
                    combined.setEmpty();
                    // Drains every queued rect into one union, so several requests become one
                    // drawScreen; for example (0,0,10,10) and (20,20,30,30) give (0,0,30,30).
                    synchronized (pendingRects) {
                        while (!pendingRects.isEmpty()) {
                            Rect r = pendingRects.remove(0);
                            if (r != null) {
                                combined.union(r);
                            }
                        }
                    }
                    if (pm == null || pm.isDestroy()) return;
                    // Happens when only nulls were queued, or when an earlier wake already drained
                    // rects whose permits are still pending.
                    if (combined.isEmpty()) continue;
                    pm.drawScreen(combined, true, true);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returns the slot tools for ids 0 through maxPointerIndex inclusive; entries are null for
     * unused ids, and the list is empty when the index is -1.
     */
    public List<DrawTool> getBrushes() {
        var res = new ArrayList<DrawTool>();
        if (touchData == null)
            touchData = new TouchPaintData();
        int max = maxPointerIndex;
        if (max > touchData.size)
            max = touchData.size;
        for (int i = 0; i <= max; i++) {
            res.add(touchData.getPoint(i).tool);
        }
        return res;
    }

    // ========================
    // Utility methods for drawing pipeline
    // ========================

    private void flushStroke(final PanelManager pm) {
        // onTouch calls this in single-pen mode when a pointer other than id 0 ends the gesture.
        // It redraws strokeRect fully or just pushes it to the screen, then adds it to dirtyRect2
        // and notifies draw listeners with a copy.
        Rect screenRect = new Rect(strokeRect);
        if (needsRedraw) {
            pens.clear();
            maxPointerIndex = -1;
            pm.reDraw(screenRect);
        } else {
            pm.drawScreen(screenRect, true);
        }
        if (isAccelerated() && pm.isTripleFlash()) {
            pm.drawScreen(screenRect);
        }
        Rect notifyRect = new Rect(screenRect);
        dirtyRect2.union(notifyRect);
        pm.handleDrawEventListener(new Rect(notifyRect));
    }


    /**
     * 将多点触摸事件进行分解，去除不必要的采样点，绘制直线曲线
     *
     * @param e
     * @return true -- app handle the event
     */

    @Override
    public boolean onTouch(final PanelManager pmanager, MotionEvent e) {
        // Always returns true, consuming every event; per-pointer work happens in processPointer
        // and the unions of its returned rects are gathered in wrapRect.
        Utils.currentTime();
        int pointerIndex = e.getActionIndex();
        int pointerId = e.getPointerId(pointerIndex);
        int actionMasked = e.getActionMasked();

        if (PanelManager.isDownEvent(actionMasked))
            brushes.clear();

        // Prediction is chosen once per gesture on ACTION_DOWN; if the panel disables it, the
        // value from the previous gesture stays.
        if (pmanager.isEnablePathPrediction() && actionMasked == MotionEvent.ACTION_DOWN) {
            predicting2 = false;
            if (!isAccelerated())
                predicting2 = true;
            // only enable path prediction for pen
            if (e.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS)
                predicting2 = false;
        }

        // if accelerated, pass the touch on to PaintView
        if (isAccelerated() && actionMasked != MotionEvent.ACTION_UP)
            PaintView.doTouch(0, 0, MotionEvent.ACTION_DOWN, 0);

        // capture a screenshot on pen down over a transparent background, at most once every 2 seconds
        if (actionMasked == MotionEvent.ACTION_DOWN && pmanager.isTransparentBackground()) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTapTime > 2000L)
                screenshot();
            lastTapTime = currentTime;
        }

        // Multi-pen follows the panel setting or this action's finger-pen flag, but the
        // night-writer pen type always draws with a single pointer.
        boolean enableMultiPen = pmanager.isSupportMultiPen() || isFingerPen();
        if (getPenType() == PanelManager.PenType.TYPE_NITE_WRITER)
            enableMultiPen = false;

        long eventTime = e.getEventTime();
        int deviceId = e.getFlags();

        int pointerCount = e.getPointerCount();
        // Pointers past getMaxPen are ignored for this event.
        if(pointerCount > pmanager.getMaxPen()) {
            pointerCount = pmanager.getMaxPen();
        }

        Rect wrapRect = new Rect();

        // Only the pointer whose id matches the action pointer gets the real action, and the rest
        // are treated as MOVE. For example, on a second finger's POINTER_DOWN at index 1, pointer
        // 1 gets POINTER_DOWN and pointer 0 gets MOVE.
        for (int p = 0; p < pointerCount && enableMultiPen; p++) {
            int pid = e.getPointerId(p);
            int action = pointerId == pid ? actionMasked : MotionEvent.ACTION_MOVE;
            Rect rect = null;

            rect = processPointer(pmanager, p /* pointerIndex */, pid, action, e.getX(p), e.getY(p), eventTime, deviceId,
                    e.getSize(p), e);
            wrapRect.union(rect);
        }

        if (!enableMultiPen) {
            int pid = e.getPointerId(e.getActionIndex());
            pointerIndex = e.getActionIndex();
            // In single-pen mode pointer 0 lifting, even as POINTER_UP, is treated as a full UP so
            // its stroke and the gesture finish together.
            if (pid == 0 && (actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_UP))
                actionMasked = MotionEvent.ACTION_UP;

            if (pid == 0) {
                // Any other action, such as hover, draws nothing.
                if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_UP
                        || actionMasked == MotionEvent.ACTION_MOVE || actionMasked == MotionEvent.ACTION_POINTER_DOWN
                        || actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                    int action = actionMasked;

                    Rect rc = processPointer(pmanager, pointerIndex, 0, action, e.getX(pointerIndex), e.getY(pointerIndex),
                            eventTime, deviceId, e.getSize(pointerIndex), e);
                    wrapRect.union(rc);
                }
            } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                flushStroke(pmanager);
            }
        }

        // Releases the working canvas only once the last pointer is up.
        if (actionMasked == MotionEvent.ACTION_UP) {
            pmanager.releaseWorkingCanvas();
        }

        return true;
    }

    /**
     * Returns the screen rect changed by this pointer in this event, or an empty rect when the
     * pointer is ignored.
     */
    private Rect processPointer(final PanelManager pmanager, int actionIndex, int pointerId, int actionMasked,
                                float x3, float y3, long eventTime, int deviceId, float size, MotionEvent e) {

        Rect allEscaped = new Rect();

        int actionTool = e.getToolType(actionIndex);
        // With finger drawing off, non-stylus pointers draw nothing, but their down still records
        // the pen width that gesture end restores.
        if (!pmanager.isEnableFingerPen() && actionTool != MotionEvent.TOOL_TYPE_STYLUS) {
            if (actionMasked == MotionEvent.ACTION_DOWN)
                savedPenWidth = pmanager.getPenWidth();
            return allEscaped;
        }

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // clear the data befor starting a new stroke
            if (touchData != null)
                touchData.reset();
            downTime = e.getEventTime();
            savedPenWidth = pmanager.getPenWidth();
            prevX = lastX = x3;
            prevY = lastY = y3;
        } else if (!isAccelerated())
            pmanager.drawScreen();
        this.eventTime = e.getEventTime();

        // Any pending disposable is disposed on each pointer event.
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }

        if (touchData == null)
            touchData = new TouchPaintData();

        if (strokeRect == null)
            strokeRect = new Rect();

        pmanager.toImagePosX(x3);
        pmanager.toImagePosY(y3);

        StrokeBlock target = null;
        target = touchData.getPoint(pointerId);
        DrawTool tool = target.tool;

        // For events that PanelManager.isDownEvent accepts, the gesture counters, batch rect,
        // strokeRect and the slot's sample index are reset.
        if (PanelManager.isDownEvent(actionMasked)) {
            maxPointerIndex = 0;
            pointCounter = 0;
            batchRect.setEmpty();
            needsRedraw = false;
            strokeRect.setEmpty();
            target.index = 0;
            pmanager.getTouchOffsetX();
            pmanager.getTouchOffsetY();
        }
        // The index restarts at 0 on down and is incremented at once, so the first sample of a
        // stroke has index 1.
        target.index++;

        // A new tool is built when the slot is empty or on any down. Colour and width come from
        // the panel through penInfo2; alpha is 120 for night writer and opaque otherwise. Off-pad,
        // the first and second pen colours override through onIndexChanged. pageIndex takes a
        // fresh material id that later becomes the FunPen id.
        if (tool == null || actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            tool = new FunStroke(pmanager.getContext(), pmanager);
            tool.setPenType(getPenType());
            brushes.add(tool);
            this.penInfo2.setColor(pmanager.getPenColor());
            this.penInfo2.setWidth(pmanager.getPenWidth());
            tool.applyPenInfo(penInfo2);
            if (getPenType() == PanelManager.PenType.TYPE_NITE_WRITER) {
                tool.setAlpha(120);
            } else {
                tool.setAlpha(0xFF);
            }
            if (!PaintView.isPad()) {
                if (pmanager.isFirstPen(e, actionIndex)) {
                    tool.onIndexChanged(pmanager.getFirstPenColor());
                } else if (pmanager.isSecondPen(e, actionIndex)) {
                    tool.onIndexChanged(pmanager.getSecondPenColor());
                }
            }

            tool.pageIndex = Material.generateId(pmanager);
            target.tool = tool;
            target.bounds.setEmpty();

            if (PanelManager.isDownEvent(actionMasked))
                pens.clear();
        }

        Rect toInvalidate = new Rect();
        /* skip some samples to draw */
        int histSize = e.getHistorySize();
        // Copy of the whole event, passed to getEventRect after the history loop to add the
        // current position.
        MotionEvent eHist = MotionEvent.obtain(e);
        float px = e.getX(actionIndex);
        float py = e.getY(actionIndex);
        // History samples before index 20 are skipped; with 20 or fewer samples the loop does not
        // run, and with 25 samples and step 2 the candidates are 20, 22 and 24.
        int hevKickOff = 20;
        // Starts the last fed position at a far sentinel, so the first candidate always passes the
        // one-dp distance check.
        float lastDrawX = -1.111111E06F;
        float lastDrawY = -1.111111E06F;

        float pixels_per_dp = Utils.dpiTopixel(pmanager.getContext(), 1f);
        // Turn angle at the last point between the previous segment and the one to the current
        // point; the window then shifts forward by one.
        float arrowAngle = (float) PathPrediction.angleBetween2Lines(new PointF(prevX, prevY), new PointF(lastX, lastY),new PointF(x3, y3));
        prevX = lastX;
        prevY = lastY;
        lastX = x3;
        lastY = y3;
        // step through the history by 3 samples on stylus turns of at most 150 degrees, else by 2
        int temp = 2;
        // A NaN angle fails the 150-degree test anyway, so it keeps step 2, as does any non-stylus
        // tool.
        if (Float.isNaN(arrowAngle) && e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            temp = 2;
        } else if (arrowAngle <= 150f && e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            temp = 3;
        }

        for (int h = hevKickOff; h < histSize; ) {
            // Only the final history sample carries the event's real action; earlier ones are sent
            // as MOVE.
            boolean latest = h == histSize - 1;
            float x2 = e.getHistoricalX(actionIndex, h);
            float y2 = e.getHistoricalY(actionIndex, h);
            double localDistance = Utils.pointDistance(x2, y2, px, py);
            // Stops once a sample sits within 0.01 px of the current position, since that position
            // is fed afterwards from eHist.
            if (localDistance < 0.01)
                break;
            double distance = Utils.pointDistance(lastDrawX, lastDrawY, x2, y2);
            // Samples within one dp of the last fed sample advance by one, while fed samples
            // advance by the turn step; on a density-2 screen one dp is 2 px.
            if (distance < pixels_per_dp) {
                h++;
                continue;
            }

            int action = latest ? e.getAction() : MotionEvent.ACTION_MOVE;

            // Builds a single-pointer event from the sample's time, position, pressure and size,
            // with edge flags ORed with 0x800.
            MotionEvent histEvent = MotionEvent.obtain(e.getDownTime(), e.getHistoricalEventTime(h), action, x2, y2,
                    e.getHistoricalPressure(actionIndex, h),
                    e.getHistoricalSize(actionIndex, h), e.getMetaState(), e.getXPrecision(), e.getYPrecision(),
                    e.getDeviceId(), e.getEdgeFlags() | 0x800);

            Rect invalid = tool.getEventRect(pmanager, histEvent, 0);
            toInvalidate.union(invalid);
            h += temp;
            lastDrawX = x2;
            lastDrawY = y2;
        }

        pmanager.rectToScreenPos(new Rect(toInvalidate));
        Rect invalid = tool.getEventRect(pmanager, eHist, actionIndex);
        toInvalidate.union(invalid);

        // The slot's bounds grow only when the tool reported a changed area.
        boolean newFootPrint = !toInvalidate.isEmpty();
        if (newFootPrint) {
            target.bounds.union(toInvalidate);
        }

        Rect screenRect = pmanager.rectToScreenPos(toInvalidate);
        allEscaped.union(screenRect);

        pointCounter++;

        // On down the drawn area becomes a square around the touch point with half the scaled pen
        // width. For example, width 6 at scale 2 gives a 12×12 square, and width 1 at scale 1
        // truncates to 0 and is clamped to 1.
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {

            int ptX = (int) e.getX(actionIndex);
            int ptY = (int) e.getY(actionIndex);
            int penWidth = (int) (penInfo2.width / 2 * pmanager.getScale());
            if (penWidth < 1)
                penWidth = 1;
            screenRect.set(ptX - penWidth, ptY - penWidth, ptX + penWidth, ptY + penWidth);

            if (isAccelerated()) {
                // Within 10 ms of the down, rects are batched: every third call flushes batchRect
                // to the screen and draws the single rect, and other calls draw the growing batch.
                if (isAccelerated() && this.eventTime - downTime < 10L) {
                    Rect rc1 = new Rect(screenRect);
                    if (pointCounter % 3 == 0) {
                        batchRect.union(rc1);
                        pmanager.drawScreen(batchRect);
                        batchRect.setEmpty();
                        drawRegion(pmanager, rc1, this);
                    } else {
                        batchRect.union(rc1);
                        drawRegion(pmanager, batchRect, this);
                    }
                } else if (pmanager.isInRoom()) {
                    drawRegion(pmanager, screenRect, this);
                } else {
                    drawRegion(pmanager, screenRect, this);
                }
            } else {
                pmanager.drawScreen(screenRect, false, false);
            }

        } else if (newFootPrint) {
            if (isAccelerated()) {
                {
                    if (isAccelerated() && this.eventTime - downTime < 10L) {
                        pmanager.drawScreen(screenRect);
                        drawRegion(pmanager, screenRect, this);
                    } else if (pmanager.isInRoom()) {
                        drawRegion(pmanager, screenRect, this);
                    } else {
                        drawRegion(pmanager, screenRect, this);
                    }
                }
                // With triple flash the region is drawn once more, after the tool has more than 5
                // points.
                if (pmanager.isTripleFlash()) {
                    if (tool.getPointCount() > 5)
                        drawRegion(pmanager, screenRect, this);
                }

            } else {
                // On the non-accelerated path the partial drawScreen runs only when not predicting
                // and not on a pad.
                if (!predicting2) {
                    if (!PaintView.isPad()) {
                        pmanager.drawScreen(screenRect, false, true);
                    }
                }
            }
        }

        if (pointerId > this.maxPointerIndex)
            this.maxPointerIndex = pointerId;

        // When a pointer ends, its tool becomes a FunPen with its own action: the pen takes the
        // tool's info and the tool adopts the pen's. The tool leaves the in-progress list, the pen
        // id comes from pageIndex when positive, and down and event times are stored truncated to
        // int.
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP
                || actionMasked == MotionEvent.ACTION_CANCEL) {
            FunPen pen1 = new FunPen(pmanager);
            pen1.setInfo(tool.getPenInfo());
            tool.setPenInfo(pen1.getPenInfo());
            brushes.remove(tool);

            if (tool.pageIndex > 0) {
                pen1.setId(tool.pageIndex);
            }

            Action action = FunPenAction.create(pen1);
            pen1.actions().add(action);
            action.setTime(eventTime);
            Rect rc = new Rect();

            pen1.setRenderer(tool);
            pen1.setExtraInt1((int) e.getDownTime());
            pen1.setExtraInt2((int) e.getEventTime());
            screenRect.set(pen1.rect());
            Rect eventRect = pmanager.rectToScreenPos(screenRect);
            // A single-point stroke (a dot) was never drawn during moves, so its rect is widened
            // by the pen width and the pen is drawn directly onto the panel canvas.
            if (pen1.getPointCount() == 1) {
                PanelUtils.rectAddWidth(eventRect, (int) getWidth());

                pen1.draw(pmanager.getCanvas(), pmanager.getShapeMatrix());

                if (isAccelerated())
                    drawRect(pmanager, eventRect);
                else
                    pmanager.drawScreen(eventRect);
            } else {
                Rect mr = new Rect(tool.getBounds());
                pmanager.rectToScreenPos(mr);
            }
            strokeRect.union(eventRect);
            target.bounds.setEmpty();

            pens.add(pen1);
            // Registers the new action and pen with the panel, passing an empty rect.
            pmanager.addActionAndMaterial(action, pen1, true, rc);
        }

        // At gesture end the dirty area is strokeRect, plus a 10×10 box around the primary pointer
        // when accelerated; listeners are notified, the screen is refreshed and the pen width is
        // restored.
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            Rect dirtyRect = new Rect(strokeRect);
            if (isAccelerated()) {
                float x = e.getX();
                float y = e.getY();
                Rect rect = new Rect((int) (x - 5), (int) (y - 5), (int) (x + 5), (int) (y + 5));
                dirtyRect.union(rect);
            }
            if (needsRedraw) {
                pens.clear();
                maxPointerIndex = -1;
                pmanager.reDraw(dirtyRect);
            }
            Rect dirtyRect1 = new Rect(dirtyRect);
            dirtyRect2.union(dirtyRect1);
            pmanager.handleDrawEventListener(new Rect(dirtyRect1));
            pmanager.drawScreen();

            pmanager.setPenWidth(savedPenWidth);
        }

        // After this getBrushes returns an empty list until the next down.
        if (PanelManager.isUpEvent(actionMasked)) {
            pens.clear();
            this.maxPointerIndex = -1;
        }

        return allEscaped;
    }

    public static void startRedrawThread(PanelManager pmanager) {
        // The weak reference is set before start, so run finds it on its first wake.
        managerRef = new WeakReference<PanelManager>(pmanager);
        redrawThread = new RedrawThread();
        redrawThread.start();
    }

    // ========================
    // Utility methods
    // ========================

    public static void applyPenPaint(Paint paint) {
        // Round caps are always set; round joins only when PaintView is not accelerated.
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setSubpixelText(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        if (!PaintView.isAccelerate()) {
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
    }

    @Override
    public void setColor(int color) {
        this.penInfo2.color = color;
    }

    @Override
    public int setWidth(float width) {
        this.penInfo2.width = width;
        return 0;
    }

    // ========================
    // PenAction API overrides
    // ========================
    @Override
    public void doAction(PanelManager mgr, Material page) {
        // Only appends this action to the page's action list; it draws nothing.
        page.actions().add(this);
    }

    @Override
    public void free() {
        materials.clear();
        super.free();
    }

    @Override
    public List<Integer> getTouchedIds(Rect rect) {
        if (rect == null) {
            rect = new Rect();
        }
        List<Integer> res = new ArrayList<Integer>();
        int max = maxPointerIndex;
        if (max > touchData.size)
            max = touchData.size;
        for (int i = 0; i <= max; i++) {
            rect.union(touchData.getPoint(i).bounds);
            DrawTool slotTool = touchData.getPoint(i).tool;
            if (slotTool != null)
                res.add(slotTool.pageIndex);
        }
        return res;
    }

    @Override
    public float getWidth() {
        return penInfo2.width;
    }

    /**
     * pens and strokeRect may be null here, as on a no-arg instance whose strokeRect has not been
     * created yet.
     */
    @Override
    public void clearStatus() {
        if (pens != null) {
            pens.clear();
        }
        maxPointerIndex = -1;
        if (strokeRect != null)
            strokeRect.setEmpty();
    }

    @Override
    public Rect redo(PanelManager mgr) {
        getTargeMaterials(mgr).addAll(materials);

        Rect rect = new Rect();
        for (Material material : materials) {
            rect.union(material.rect());
        }

        return rect;
    }

    @Override
    public boolean isFingerPen() {
        return multiPen;
    }

    @Override
    public Rect undo(PanelManager mgr) {
        // Mirror of redo: removes the owned materials and returns the area they covered.
        getTargeMaterials(mgr).removeAll(materials);

        Rect rect = new Rect();
        for (Material material : materials) {
            rect.union(material.rect());
        }

        return rect;
    }

    @Override
    public void setFingerPen(boolean enable) {
        this.multiPen = enable;
    }

    /**
     * Fixed record of five 4-byte fields, of which only the second (colour) and third (width) are
     * kept.
     */
    public static class PenActionInfo implements PageStateHolder
    {
        public int color;
        public float width;

        public PenActionInfo() {
        }

        /**
         * The first, fourth and fifth ints are read and discarded to keep the stream aligned; the
         * method always returns false.
         */
        @Override
        public boolean readObject(DataReader reader) throws IOException {
            byte[] arrayOfByte = new byte[4];
            Utils.readInputStreamInt(reader, arrayOfByte);
            this.color = Utils.readInputStreamInt(reader, arrayOfByte);
            this.width = Utils.readInputStreamFloat(reader, arrayOfByte);
            Utils.readInputStreamInt(reader, arrayOfByte);
            Utils.readInputStreamInt(reader, arrayOfByte);
            return false;
        }

        @Override
        public String toString() {
            // Colour is printed in hex with at least four digits.
            return String.format("color=0x%04x, width=%f", new Object[]{Integer.valueOf(this.color), Float.valueOf(this.width)});
        }
    }
}
