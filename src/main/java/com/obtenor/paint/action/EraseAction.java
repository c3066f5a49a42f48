/*
 * Implements the eraser tool: touch events move a rectangular eraser over the panel, draw its
 * outline, and split or remove the pen strokes it crosses, keeping the panel's material lists from
 * before and after the gesture so it can be undone, redone and serialized. Each move turns the
 * previous and current eraser rectangles into a SplitTask; in realtime mode doSplilt runs at once
 * on the touch thread, otherwise the task goes to the static packages queue and the background
 * CalcThread, woken through mCalSem, drains it. The current Eraser, paints, bitmap, size, last
 * outline, offsets, queue and touching flag are static and shared by every instance and by that
 * thread. On ACTION_UP or ACTION_CANCEL onTouch waits for the queue to empty, redraws the touched
 * area and calls releaseTouch, which records the action and, inside a room, reports the changes
 * through the manager's event listener. readObject restores only material ids, which linkMaterial
 * later resolves into the two lists.
 */
package com.obtenor.paint.action;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Eraser;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.pen.FunStroke;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.caldavan.paint.drawable.OfficeMaterial;

/**
 * One erase gesture as an undoable action; instance fields hold that gesture's material lists,
 * while the static fields carry tool state shared with the calc thread.
 */
public class EraseAction extends Action {

    /**
     * writeObject raises the superclass version to this value, and readObject reads the third id
     * list only when the stored version is at least this number.
     */
    protected long serialVersionUID = 20190107;

    /**
     * mBeforeMaterials is filled from the panel at the start of a gesture and restored by undo;
     * mAfterMaterials is filled in releaseTouch when something was split and restored by redo and
     * doAction.
     */
    ArrayList<Material> mBeforeMaterials = new ArrayList<Material>();
    ArrayList<Material> mAfterMaterials = new ArrayList<Material>();

    /**
     * Null between gestures; onTouch creates it when a gesture starts and clears it on ACTION_UP
     * or ACTION_CANCEL, so a null value sends the next event down the start path.
     */
    public static Eraser mEraser = null;

    /**
     * Image-space area changed by the last finished gesture, set on ACTION_UP.
     */
    private static Rect mEffectRect = new Rect();

    /**
     * When true, isAccDraw reports false whatever PaintView.isAccelerate returns.
     */
    public static boolean mNormalDraw = false;


    /**
     * Built by init() with a CLEAR transfer mode and handed to each new Eraser; until init() runs
     * the Eraser receives null.
     */
    public static transient Paint mErasePaint = null;
    /**
     * Created lazily by whichever drawEraser overload runs first, so that call decides the blur
     * radius (5 pixels or 2 dp); reset() drops it so the next draw builds it again.
     */
    private static transient Paint mEraserPaint = null;

    /**
     * Optional eraser image; when set, drawEraser draws it in place of the rounded rectangle and
     * rescales it to width by height.
     */
    private static transient Bitmap mEraserBitmap = null;

    private static final int ERASE_MARGIN = 20;

    public static final String PROPERTY_ACTIVE_ERASE = "persist.sys.active_erase";
    /**
     * When true, onTouch always follows the last pointer of the event instead of choosing one.
     */
    static boolean sAtiveTouchEerase = false;

    /**
     * Default eraser size in screen pixels; resetSize scales it and reset() restores it.
     */
    public static int DEFAULT_WIDTH =  100;
    public static int DEFAULT_HEIGHT = 70;

    /**
     * Current eraser size; drawEraser spreads half of each around the touch point, and new Eraser
     * objects get these values times the panel scale.
     */
    public static int width = 100;
    public static int height = 70;

    static {
        // Only the exact string "true" enables active erase; any other stored value leaves it off.
        String active_eraser = Utils.getSystemProperty(PROPERTY_ACTIVE_ERASE, "false");
        if ("true".equals(active_eraser)) {
            sAtiveTouchEerase = true;
        }
        // mCalThread is declared further down, so it is read by its qualified name here
        if (EraseAction.mCalThread == null) {
            // The thread starts once per class load and blocks on mCalSem until onTouch releases a
            // permit.
            EraseAction.mCalThread = new CalcThread();
            EraseAction.mCalThread.start();
        }
    }

    /**
     * Returns the after list followed by each before material not already present, compared with
     * contains; before [A, B] and after [B, C] give [B, C, A].
     */
    @Override
    public List<Material> getAllMaterials() {
        List<Material> ret = new ArrayList<Material>();
        ret.addAll(mAfterMaterials);
        for (Material m : mBeforeMaterials) {
            if (!(ret.contains(m))) {
                ret.add(m);
            }
        }
        return ret;
    }

    /**
     * Paint used by the Eraser; the CLEAR mode turns covered pixels transparent instead of
     * painting a color.
     */
    public static void init() {
        mErasePaint = new Paint();
        mErasePaint.setStrokeCap(Paint.Cap.SQUARE);
        mErasePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mErasePaint.setColor(Color.TRANSPARENT);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Returns a copy so callers cannot change the shared rectangle.
     */
    public static Rect getEffectRect() {
        return new Rect(mEffectRect);
    }

    public static Bitmap getEraserBitmap() {
        return mEraserBitmap;
    }

    /**
     * The bitmap stored here may be replaced by a rescaled copy on the next drawEraser call.
     */
    public static void setEraserBitmap(Bitmap bitmap) {
        mEraserBitmap = bitmap;
    }

    public static void setNormalDraw(boolean normalDraw) {
        mNormalDraw = normalDraw;
    }

    public static void resetSize() {
        resetSize(1);
    }

    /**
     * Values are truncated to int: scale 1.5 gives 150 by 105, and scale 0.33 gives 33 by 23.
     */
    public static void resetSize(float scale) {
        width = (int) (DEFAULT_WIDTH * scale);
        height = (int) (DEFAULT_HEIGHT * scale);
    }

    /**
     * Draws the eraser centered on (x, y) on the given canvas and returns the drawn bounds, which
     * the caller keeps so it can clear that area before the next outline is drawn.
     */
    public static Rect drawEraser(Canvas canvas, int x, int y) {
        int eraseWidth = width / 2;
        int eraseHeight = height / 2;
        if (mEraserPaint == null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);

            // Semi-transparent grey fill.
            paint.setColor(0xcfcccccc);

            paint.setAntiAlias(true);
            paint.setDither(true);
            // The blur mask filter is skipped when PaintView.is4k is set.
            if (!PaintView.is4k) {
                paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.INNER));
            }
            mEraserPaint = paint;
        }

        Rect r = new Rect();

        int l, t, right, bottom;
        if (mEraserBitmap == null) {
            // Integer halving trims odd sizes: width 101 gives half 50, so the rectangle is only
            // 100 wide.
            l = x - eraseWidth;
            t = y - eraseHeight;
            right = x + eraseWidth;
            bottom = y + eraseHeight;
            r.set(l, t, right, bottom);
            canvas.drawRoundRect(new RectF(l, t, right, bottom), 5, 5, mEraserPaint);
        } else {
            l = x - eraseWidth;
            t = y - eraseHeight;
            // The rescaled bitmap replaces the shared one, so later calls at the same size skip
            // the scaling.
            if (mEraserBitmap.getWidth() != width
                    || mEraserBitmap.getHeight() != height) {
                mEraserBitmap = BitmapUtils.scaleBitmap(mEraserBitmap, width, height);
            }
            // Bounds follow the bitmap's size from the top-left corner, so for an odd width they
            // reach one pixel further right than the rounded rectangle.
            r.set(l, t, l + mEraserBitmap.getWidth(), t + mEraserBitmap.getHeight());
            canvas.drawBitmap(mEraserBitmap, l, t, mEraserPaint);
        }
        return r;
    }

    /**
     * Same geometry as the Canvas overload, but draws on the manager's canvas and uses 2 dp for
     * the corner and blur radius; the bitmap is drawn without a paint, so no blur applies to it.
     */
    public static Rect drawEraser(PanelManager mgr, int x, int y) {
        int eraseWidth = width / 2;
        int eraseHeight = height / 2;
        float radius = Utils.dpiTopixel(mgr.getContext(), 2);
        if (mEraserPaint == null) {
            mEraserPaint = new Paint();
            mEraserPaint.setStyle(Paint.Style.FILL);

            mEraserPaint.setColor(0xcfcccccc);

            mEraserPaint.setAntiAlias(true);
            mEraserPaint.setDither(true);
            if (!PaintView.is4k) {
                mEraserPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER));
            }
        }

        Rect r = new Rect();

        int l, t, right, bottom;
        if (mEraserBitmap == null) {
            l = x - eraseWidth;
            t = y - eraseHeight;
            right = x + eraseWidth;
            bottom = y + eraseHeight;
            r.set(l, t, right, bottom);
            RectF rect = new RectF(l, t, right, bottom);
            mgr.getCanvas().drawRoundRect(rect, radius, radius, mEraserPaint);
        } else {
            l = x - eraseWidth;
            t = y - eraseHeight;
            if (mEraserBitmap.getWidth() != width
                    || mEraserBitmap.getHeight() != height) {
                mEraserBitmap = BitmapUtils.scaleBitmap(mEraserBitmap, width, height);
            }
            r.set(l, t, l + mEraserBitmap.getWidth(), t + mEraserBitmap.getHeight());
            mgr.getCanvas().drawBitmap(mEraserBitmap, l, t, null);
        }
        return r;
    }

    /**
     * Screen bounds of the last eraser outline drawn on the working canvas; each step clears it
     * before drawing the next, and mHandler empties it one second after a gesture ends.
     */
    static Rect mLastEraseRect = new Rect();

    /**
     * Screen position of the pointer followed on the previous accepted event; it drives pointer
     * choice, the jump check and the previous eraser rectangle.
     */
    private float mLastX;
    private float mLastY;

    /**
     * Set when an eraser is recreated mid-gesture and cleared by the calc thread after the last
     * queued task of a gesture.
     */
    private boolean mLockSize = false;

    /**
     * Changed area cached by the first undo or redo call that finds a non-empty difference.
     */
    private Rect mWorkedRect = new Rect();

    private long mLastTouchEventTime = 0;

    public EraseAction() {

    }

    /**
     * Splits pens under the eraser's path between two image-space rectangles. Pens matching
     * containsRect on the union are removed whole; pens whose bounds meet the union are split into
     * pieces that replace them. Returns true only when some pen was split, though whole removals
     * still mark the action as split.
     */
    private boolean doSplilt(PanelManager mgr, Rect fromRect, Rect toRect, final EraseAction action) {
        Rect rect = new Rect();
        Rect r = new Rect(fromRect);
        r.union(toRect);


        // Copies widened by 1 pixel and shifted by the stored offsets form the region used only by
        // the FunStroke split.
        Rect fromR = new Rect(fromRect);
        Rect toR = new Rect(toRect);
        PanelUtils.rectAddWidth(fromR, 1);
        PanelUtils.rectAddWidth(toR, 1);

        Rect moveRect = new Rect();
        moveRect.union(fromRect);
        moveRect.union(toRect);

        // The offsets are the panel offset divided by its scale, captured when the gesture starts;
        // offset 200 at scale 2 gives 100.
        fromR.offset(-(int) mOffsetX, -(int) mOffsetY);
        toR.offset(-(int) mOffsetX, -(int) mOffsetY);

        Region region = PanelUtils.rectToRegion(fromR, toR);
        Rect penRect = new Rect();

        // rect starts empty, so the union leaves it equal to r, the union of both eraser
        // positions.
        rect.union(r);
        List<Material> materials = mgr.getMaterials();
        int i = materials.size() - 1;
        boolean anySplit = false;
        // The loop walks backwards so removals do not skip entries; the size bound is rechecked
        // because removals shrink the list.
        for (; i >= 0 && i < materials.size(); i--) {

            Material m = materials.get(i);

            if (!(m instanceof Pen))
                continue;

            Pen p = (Pen) m;

            if (!p.isValid())
                continue;

            // penRect is reset on every pass because the intersect call below replaces it with the
            // overlap.
            penRect.set(p.rect());

            boolean split = false;
            List<Pen> pens = null;
            if (p.containsRect(rect)) {
                // the whole pen lies inside the erased area
                p.actions().add(action);
                split = false;
                try {
                    materials.remove(p);
                } catch (NoSuchElementException e) {}
                // Marks the action split even though anySplit stays false in this case, so
                // releaseTouch still records the gesture.
                action.setSplit(true);
            } else if (penRect.intersect(r)) {

                pens = new ArrayList<Pen>();

                // FunPen strokes split by stroke geometry, using the shifted region and offsets;
                // other pens split by the raw rectangles.
                if (p instanceof FunPen) {
                    FunStroke stroke = (FunStroke) ((FunPen) p).getRenderer();
                    split = stroke.splitStroke(fromRect, toRect, region, pens, p.actions(), false, (int) mOffsetX, (int) mOffsetY);
                } else {
                    try {
                        split = p.splitByRegion(fromRect, toRect, pens);
                    } catch (Exception e) {
                        split = false;
                        continue;
                    }
                }
            }

            // The original pen is replaced by its pieces, each linked to this action; pieces are
            // appended at the end, so the backwards loop does not visit them again.
            if (split) {
                action.setSplit(true);

                try {
                    materials.remove(p);
                } catch (NoSuchElementException e) {}

                for (int k = 0; k < pens.size(); k++) {
                    Pen tp = pens.get(k);
                    tp.actions().add(action);
                    materials.add(tp);
                }
                anySplit = true;
            }
        }

        return anySplit;
    }

    /**
     * Accelerated drawing is used only when the platform reports it and mNormalDraw is off.
     */
    private boolean isAccDraw(PanelManager mgr) {
        return !mNormalDraw && PaintView.isAccelerate();
    }

    @Override
    public boolean onTouch(final PanelManager mgr, final MotionEvent event) {
        if (isAccDraw(mgr)) {
            PaintView.doTouch(0, 0, 0, 0);
        } else {
            PaintView.doTouch(0, 0, 1, 0);
        }

        int action = event.getActionMasked();

        touching = true;

        // Set once per action; the calc thread reaches the manager through this weak reference and
        // skips tasks whose manager is gone.
        if (mManager == null) {
            mManager = new WeakReference<PanelManager>(mgr);
        }

        TransformMatrix shapeMatrix = mgr.getShapeMatrix();

        // Cancels a pending clear of mLastEraseRect from the previous gesture so the outline
        // bounds survive while drawing.
        mHandler.removeMessages(0);

        // Resets per-gesture state, including spendTime, which decides realtime mode.
        if (mEraser == null || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            spendTime = 0;
            mOffsetX = mgr.getOffsetX() / mgr.getScale();
            mOffsetY = mgr.getOffsetY() / mgr.getScale();

            EraseAction.width = width;
            EraseAction.height = height;

            mLastX = event.getX();
            mLastY = event.getY();
            PanelUtils.sendInEraseMode(mgr.getContext(), true);
            backupMaterial = new ArrayList<Material>(mgr.getMaterials());
            mAllRect.setEmpty();
            mEffectRect.setEmpty();
            mLastAccRect.setEmpty();
        }

        List<Material> newMaterials;

        if (backupMaterial == null) {
            backupMaterial = new ArrayList<Material>(mgr.getMaterials());
        }

        // Realtime splitting is used while the manager allows it and the last realtime step took
        // under 14 ms; spendTime changes only in realtime steps, so once one step takes 14 ms or
        // more the rest of the gesture uses the queue.
        boolean realtime = false;
        if (mgr.isEraseRealtime() && spendTime < 14) {
            realtime = true;
        }

        Rect oldRect2 = new Rect();
        Rect currentRect2;

        // Redraw areas start from the last outline so clearing it is included.
        currentRect2 = new Rect(mLastEraseRect);
        int pointerIndex = 0;

        if (!sAtiveTouchEerase) {
            // With one pointer, or on ACTION_DOWN, pointer 0 is used.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getPointerCount() == 1) {
                pointerIndex = -1;
            } else {
                // prefer the pointer with id 0, otherwise the one closest to the last position
                pointerIndex = -1;
                float distance = 1000000;
                for (int i = 0; i < event.getPointerCount(); i++) {
                    float pointerDistance = Math.abs(event.getX(i) - mLastX) + Math.abs(event.getY(i) - mLastY);
                    if (event.getPointerId(i) == 0) {
                        pointerIndex = i;
                        break;
                    }
                    if (pointerDistance < distance) {
                        distance = pointerDistance;
                        pointerIndex = i;
                    }
                }
            }
            if (pointerIndex == -1) {
                pointerIndex = 0;
            }
        } else {
            // Active erase follows the newest pointer.
            pointerIndex = event.getPointerCount() - 1;
        }

        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        float scale = mgr.getScale();

        float imgX = mgr.toImagePosX(x);
        float imgY = mgr.toImagePosY(y);

        long eventTime = event.getEventTime();

        // The jump limit is MAX_MOVE_DISTANCE in dp; with fewer than two history samples it
        // becomes the larger panel side, which accepts any step.
        float maxDistance = Utils.dpiTopixel(mgr.getContext(), PanelManager.MAX_MOVE_DISTANCE);
        int maxSize = event.getHistorySize();
        if (maxSize < 2) {
            maxDistance = Math.max(mgr.getWidth(), mgr.getHeight());
        }
        float x1 = mLastX, y1 = mLastY;
        float distance = 0;
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            // reject the event when any historical step jumps too far
            for (int i = 0; i < maxSize; i++) {
                float tx = event.getHistoricalX(i);
                float ty = event.getHistoricalY(i);
                distance = (float) Utils.pointDistance(x1, y1, tx, ty);
                if (distance > maxDistance) {
                    // Rejecting returns before mLastX and mLastY change, so the next event is
                    // measured from the last accepted position.
                    return false;
                }
                x1 = tx;
                y1 = ty;
            }
        }

        int eventDistance = (distance > width) ? 1 : ((distance == width) ? 0 : -1);

        float oldX = mLastX, oldY = mLastY;

        mLastX = x;
        mLastY = y;
        mLastTouchEventTime = eventTime;

        // Move path: the eraser exists and this is not a new gesture.
        if (mEraser != null && event.getActionMasked() != MotionEvent.ACTION_DOWN) {

            PointF lastPt = mEraser.getLastPoint();

            // With no recorded point the eraser is recreated, its size locked, and only the old
            // outline area redrawn; no split runs for this event.
            if (mEraser == null || lastPt == null) {
                mEraser = new Eraser((int) (width * scale), (int) (height * scale), mErasePaint);
                setLockSize(true);
                mEraser.addPoint(imgX, imgY);
                mgr.drawScreen(currentRect2);
                return true;
            }

            // Screen rectangles around the previous and current positions; width 100 and height 70
            // moving from (200,300) to (210,300) give (150,265,250,335) and (160,265,260,335).
            int w = width / 2;
            int h = height / 2;

            Rect oldRect = new Rect((int) (oldX - w), (int) (oldY - h), (int) (oldX + w), (int) (oldY + h));
            Rect newRect = new Rect((int) (x - w), (int) (y - h), (int) (x + w), (int) (y + h));
            SplitTask task = new SplitTask();
            task.fromRect = new Rect(oldRect);
            task.toRect = new Rect(newRect);
            // The event is copied because the framework reuses the original after dispatch, and
            // the calc thread reads its action later.
            task.event = MotionEvent.obtain(event);
            task.action = this;


            if (!realtime) {
                // The queue is locked on every add and remove, matching the calc thread's removal.
                synchronized (packages) {
                    packages.add(task);
                }
            }
            long current = Utils.currentTime();
            if (realtime) {
                // Realtime mode splits synchronously on this thread with image-space rectangles.
                doSplilt(mgr, mgr.rectToImagePos(task.fromRect), mgr.rectToImagePos(task.toRect), EraseAction.this);
            }

            // The redraw area covers the old and new eraser positions plus the last outline; its
            // image-space copy limits which materials are redrawn.
            currentRect2 = new Rect(oldRect);
            currentRect2.union(newRect);
            currentRect2.union(mLastEraseRect);
            Rect currentImageRect = new Rect(currentRect2);
            mgr.rectToImagePos(currentImageRect);

            Canvas canvas = mgr.getCanvas();
            if (realtime) {
                mgr.reDrawWidthPadding(currentImageRect);
                // Time of this split plus redraw, compared with 14 ms on the next event.
                spendTime = Utils.currentTime() - current;
            }

            final Paint p = new Paint();
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Queued mode clears the affected area and redraws every valid non-pen material
            // meeting it; pens are skipped because their split runs on the calc thread.
            if (!realtime) {
                canvas.save();
                canvas.clipRect(currentRect2);
                canvas.drawRect(currentRect2, p);
                try {
                    newMaterials = new ArrayList<Material>(mgr.getMaterials());
                    if (realtime) {
                        PanelUtils.rectAddWidth(currentImageRect, ERASE_MARGIN);
                    }
                    for (Material tp : newMaterials) {
                        if (!realtime && (tp instanceof Pen)) continue;
                        if (tp == null) continue;
                        // Office materials are erased with the screen rectangles and always
                        // redrawn; a successful erase marks the action split.
                        if (tp instanceof OfficeMaterial && tp.isValid()) {
                            OfficeMaterial om = (OfficeMaterial) tp;
                            if (om.erase(new Rect(oldRect), new Rect(newRect))
                            ) {
                                setSplit(true);
                            }

                            om.draw(canvas, shapeMatrix);
                        } else if (tp.isValid() && tp.intersect(currentImageRect)) {
                            tp.draw(canvas, shapeMatrix);
                        }
                    }
                } catch (Exception e) {

                }
                try {
                    canvas.restore();
                } catch (Exception e) {
                }
            }

            Canvas wc = mgr.getWorkingCanvas();
            if (realtime) {
                PanelUtils.cleanCanvas(wc);
            }

            if (!isAccDraw(mgr)) {
                // The previous outline is cleared before the new one is drawn; on ACTION_UP no new
                // outline is drawn, leaving none behind.
                if (!realtime && !mLastEraseRect.isEmpty()) wc.drawRect(mLastEraseRect, p);

                if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                    mLastEraseRect = drawEraser(wc, (int) x, (int) y);
                    if (!realtime) {
                        mgr.getCanvas().drawRect(currentRect2, p);
                    }
                }
            } else {
                if (!realtime) {
                    wc.drawRect(mLastEraseRect, p);
                }
                if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                    mLastEraseRect = drawEraser(wc, (int) x, (int) y);
                }
            }

            // Area pushed to the screen: the redraw area widened by 3 pixels.
            Rect expand = PanelUtils.rectAddWidth(currentRect2, 3);
            if (!isAccDraw(mgr)) {
                mgr.drawScreen(expand);
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    // finish is also set by a lifted secondary pointer in this path.
                    finish = true;
                }

            } else {
                // In accelerated mode mAllRect gathers each step's area for the final redraw on
                // ACTION_UP.
                mAllRect.union(expand);
                Rect rect = new Rect(expand);
                rect.union(mLastAccRect);
                if (mgr.isTransparentBackground() && !mLastAccRect.isEmpty()) {
                    // Mark mode clears the previous and current area on the working canvas,
                    // redraws the outline there, and clamps the area to the bounds of
                    // PenAction.drawBitmap.
                    if (mgr.isMark()) {
                        Canvas canvas1 = mgr.getWorkingCanvas();
                        Rect clipRect = new Rect(expand);
                        expand.union(mLastAccRect);
                        canvas1.drawRect(expand, p);

                        mLastAccRect = drawEraser(canvas1, (int) x, (int) y);
                        mLastEraseRect.set(mLastAccRect);
                        expand.union(mLastAccRect);

                        PenAction.clampAndOffset(mgr, expand, mgr.getWorkingBitmap());
                        if (expand.left < 0) {
                            expand.left = 0;
                        }
                        if (expand.top < 0) {
                            expand.top = 0;
                        }
                        if (expand.right > PenAction.drawBitmap.getWidth()) {
                            expand.right = PenAction.drawBitmap.getWidth();
                        }
                        if (expand.bottom > PenAction.drawBitmap.getHeight()) {
                            expand.bottom = PenAction.drawBitmap.getHeight();
                        }
                    } else {
                        // Other transparent-background cases clear the last outline, draw the new
                        // one on the manager's canvas, push the region, then clear it from the
                        // working canvas.
                        wc.drawRect(mLastAccRect, p);
                        mLastAccRect = drawEraser(mgr, (int) x, (int) y);
                        mLastEraseRect.set(mLastAccRect);
                        PenAction.drawRegion(mgr, expand, null);
                        wc.drawRect(expand, p);
                    }

                } else {
                    PenAction.drawRegion(mgr, expand, null);
                }
            }
            // Records the image-space point on the eraser's path.
            mEraser.addPoint(imgX, imgY);
            if (!realtime) {
                // One permit per queued task wakes the calc thread.
                mCalSem.release();
            }

            // Ending the gesture: touching and mEraser are cleared, and the outline bounds are
            // scheduled to be emptied after one second.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                mEraser = null;

                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, 1000);
                // wait until the calc thread has handled every queued split task
                while (packages.size() > 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The whole gesture area, converted to image coordinates, is redrawn and stored as
                // mEffectRect.
                Rect allrect = new Rect(mAllRect);
                mgr.rectToImagePos(allrect);
                mgr.reDraw(allrect, true);
                mEffectRect.set(allrect);

                mgr.handleDrawEventListener(new Rect(allrect));
                mgr.drawScreen();
                // 280 ms later a new thread tells PaintView to erase the same image-space region.
                Observable.timer(280, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.newThread())
                        .subscribe(aLong -> PaintView.erase(allrect.left, allrect.top, allrect.right, allrect.bottom));

                // Forced, so the action is recorded even while the manager is working.
                releaseTouch(mgr, true);

                PaintView.doTouch(0, 0, 1, 0);
            }
        } else {
            // Start path: a fresh eraser and the current materials are snapshotted into
            // mBeforeMaterials, and the split flag is cleared.
            updateScreen = true;
            mEraser = new Eraser((int) (width * scale), (int) (height * scale), mErasePaint);
            newMaterials = mgr.getMaterials();
            mBeforeMaterials.addAll(newMaterials);
            mSplit = false;

            if (!isAccDraw(mgr)) {
                PaintView.doTouch(0, 0, 0, 0);
            }

            // Office materials prepare for erasing so releaseTouch can later ask them for before
            // and after pens.
            if (mgr.isInRoom()) {
                for (OfficeMaterial tp : mgr.getOffices()) {
                    tp.initErase();
                }
            }

            Canvas wc = mgr.getWorkingCanvas();
            // With a transparent background in accelerated mode, the current bitmap is copied to
            // the working canvas on a new thread.
            if (mgr.isTransparentBackground() && PaintView.isAccelerate()) {
                Utils.runInNewThread(o -> {
                    wc.drawBitmap(mgr.getCurrentBitmap(), 0, 0, null);
                    mgr.drawScreen();
                });
            }

            // The first outline seeds the last-outline, accelerated and whole-gesture rectangles.
            mLastEraseRect = drawEraser(wc, (int) x, (int) y);
            currentRect2.union(mLastEraseRect);

            mLastAccRect.set(mLastEraseRect);
            mAllRect.union(currentRect2);
            mEraser.addPoint(imgX, imgY);

            if (isAccDraw(mgr)) {
                if (mgr.isMark()) {
                    // Mark mode pushes the whole panel; otherwise only the eraser area is drawn.
                    PenAction.drawRect(mgr, new Rect(0, 0, mgr.getWidth(), mgr.getHeight()));
                } else {
                    PenAction.drawRegion(mgr, currentRect2, this);
                }
            } else {
                mgr.drawScreen(currentRect2);
            }
        }
        return true;
    }

    /**
     * True once any pen or office material was split or removed during the gesture; releaseTouch
     * branches on it.
     */
    private boolean mSplit = false;

    /**
     * Screen bounds of the last outline drawn in accelerated mode.
     */
    private Rect mLastAccRect = new Rect();

    /**
     * Image-space panel offsets captured at gesture start and used by doSplilt on either thread.
     */
    private static float mOffsetX = 0;
    private static float mOffsetY = 0;


    @Override
    public void doAction(PanelManager mgr, Material lm) {
        List<Material> pens = mgr.getMaterials();
        pens.clear();
        pens.addAll(mAfterMaterials);
    }

    /**
     * One queued move: the eraser's previous and current screen rectangles, a copy of the event,
     * and the action whose manager and lists it changes.
     */
    static class SplitTask {
        public Rect fromRect;
        public Rect toRect;
        MotionEvent event;
        EraseAction action;
    }

    /**
     * FIFO shared by the touch thread, which appends, and the calc thread, which removes from the
     * front; only add and remove are locked, size checks are not.
     */
    static ArrayList<SplitTask> packages = new ArrayList<SplitTask>();

    private List<Material> backupMaterial = null;

    /**
     * Starts with no permits, so the calc thread blocks until the first release.
     */
    static Semaphore mCalSem = new Semaphore(0);
    // no initializer, so the thread created in the static block is kept
    static CalcThread mCalThread;
    /**
     * Screen area touched during the gesture, converted to image coordinates on ACTION_UP.
     */
    private Rect mAllRect = new Rect();

    /**
     * True while a gesture is in progress; the calc thread runs its end-of-gesture steps only
     * after onTouch has cleared it.
     */
    static boolean touching = false;

    private boolean updateScreen = false;

    /**
     * Milliseconds taken by the last realtime step.
     */
    private long spendTime = 0;

    /**
     * Created with no Looper argument, so it uses the Looper of the thread that first loads this
     * class; message 0 empties the last outline bounds.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mLastEraseRect.setEmpty();
        }
    };

    /**
     * Consumer of the split queue: each wake-up processes every queued task, not one per permit.
     */
    static class CalcThread extends Thread {
        boolean stopped = false;

        @Override
        public void run() {
            Rect expand = new Rect();
            while (true) {
                try {
                    mCalSem.acquire();
                    // stopped is checked only after a permit arrives, which is why
                    // terminateCalThread releases one.
                    if (stopped) {
                        break;
                    }

                    // consume the permits released meanwhile, the queue is drained below
                    if (mCalSem.tryAcquire()) {
                        // With five releases, acquire takes one, tryAcquire one more, and this
                        // call the remaining three; if none remain it returns at once.
                        mCalSem.acquire(mCalSem.availablePermits());
                    }
                    while (packages.size() > 0) {

                        SplitTask task;
                        synchronized (packages) {
                            task = packages.remove(0);
                        }

                        // A task whose manager is gone is skipped and the queue keeps draining.
                        PanelManager mgr = task.action.mManager.get();

                        if (mgr == null) continue;
                        Rect fromRect = task.fromRect;
                        Rect toRect = task.toRect;

                        Rect fromR = mgr.rectToImagePos(fromRect);
                        Rect toR = mgr.rectToImagePos(toRect);

                        // Inside a room each step is reported as event 34 with [role index, from,
                        // to], each rectangle as an object of its four edges in image space.
                        if (mgr.isInRoom()) {
                            JSONObject from;
                            JSONObject to;
                            JSONArray data = new JSONArray();

                            from = new JSONObject();
                            to = new JSONObject();

                            from.put("left", fromR.left);
                            from.put("right", fromR.right);
                            from.put("bottom", fromR.bottom);
                            from.put("top", fromR.top);

                            to.put("left", toR.left);
                            to.put("right", toR.right);
                            to.put("bottom", toR.bottom);
                            to.put("top", toR.top);

                            data.put(mgr.getRoleIndex());
                            data.put(from);
                            data.put(to);
                            mgr.handleEventListener(34, null, data.toString());
                        }

                        // Same split as the realtime path, run here for each queued move.
                        task.action.doSplilt(mgr, fromR, toR, task.action);


                        // After the last task of a gesture the thread pauses 30 ms, with a redraw
                        // first in non-accelerated mode.
                        if (packages.isEmpty() && task.event.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (!PaintView.isAccelerate()) {
                                int offset = Utils.dpiTopixel(mgr.getContext(), 100);
                                PanelUtils.rectAddWidth(expand, offset);
                                mgr.reDraw(expand);
                                expand.setEmpty();
                            }

                            Thread.sleep(30);
                        }

                        // Runs only after onTouch has ended the gesture: unlocks the size,
                        // schedules clearing of the outline bounds and marks the manager idle.
                        if (!touching && packages.isEmpty() && task.event.getActionMasked() == MotionEvent.ACTION_UP) {
                            task.action.setLockSize(false);

                            touching = false;

                            mHandler.removeMessages(0);
                            mHandler.sendEmptyMessageDelayed(0, 1000);

                            mgr.setBusy(false);

                            PaintView.doTouch(0, 0, 1, 0);
                        }
                    }
                } catch (Exception e) {
                    // The error is logged and the loop waits for the next permit; tasks left in
                    // the queue are handled then.
                    XLog.error("erase thread semaphore: " + Utils.getStackTrace(e));
                }
            }
        }
    }

    /**
     * Sets the stop flag and releases a permit so the blocked acquire returns and the loop exits;
     * nothing in this class starts a new thread afterwards.
     */
    public static void terminateCalThread() {
        if (mCalThread != null) {
            mCalThread.stopped = true;
        }
        mCalSem.release();
    }

    /**
     * Updates the flag and persists it as "true" or "false".
     */
    public static void setActiveErase(boolean active) {
        EraseAction.sAtiveTouchEerase = active;
        String activeErase = "false";
        if (active) {
            activeErase = "true";
        }
        Utils.setSystemProperty(PROPERTY_ACTIVE_ERASE, activeErase);
    }

    /**
     * Records the finished gesture. Unforced calls return while the manager is working; onTouch
     * always forces. A split gesture is added to the page's actions and, in a room, its removed
     * and created materials are reported; otherwise the manager may return to paint mode and an
     * empty change is reported. finish is set in both cases.
     */
    private void releaseTouch(PanelManager m, boolean force) {
        if (!force && m.isWorking()) {
            return;
        }
        if (mSplit) {
            // Appends the panel's current materials, so mAfterMaterials holds the state after the
            // gesture.
            mAfterMaterials.addAll(m.getMaterials());
            m.addAction(m.getCurrentPage(), this);
            if (m.isInRoom()) {
                try {
                    List<Material> createList = new ArrayList<>(mAfterMaterials);
                    if (m.getOffices().size() > 0) {
                        List<OfficeMaterial> officeMaterials = m.getOffices();
                        int size = officeMaterials.size();
                        List<List<Pen>> beforePaints = new ArrayList<>();
                        List<List<Pen>> afterPaints = new ArrayList<>();
                        List<Material> newList = new ArrayList<>();
                        JSONObject data ;
                        JSONArray pages ;
                        JSONArray arrays;

                        data = new JSONObject();
                        pages = new JSONArray();
                        arrays = new JSONArray();

                        // For each office material and page, pens with the same id in both lists
                        // cancel out; remaining after pens are reported as added, remaining before
                        // pens as removed. Before [1,2,3] and after [2,4,5] give add [4,5] and
                        // remove [1,3].
                        for (int i = 0; i < size; i++) {
                            OfficeMaterial tp = officeMaterials.get(i);
                            beforePaints.clear();
                            afterPaints.clear();
                            tp.getEraseInfos(beforePaints, afterPaints);

                            JSONObject pageData = new JSONObject();
                            pageData.put("office_id", tp.getId());

                            // The page count is taken from the after list, and beforePaints.get(j)
                            // is read for each of those pages.
                            int pageCount = afterPaints.size();
                            JSONArray indexs = new JSONArray();
                            for (int j = 0; j < pageCount; j++) {
                                JSONObject indexObj = new JSONObject();
                                indexObj.put("index", j);
                                List<Pen> ps = new ArrayList<>(afterPaints.get(j));
                                List<Pen> bs = new ArrayList<>(beforePaints.get(j));
                                JSONArray add = new JSONArray();
                                JSONArray remove = new JSONArray();

                                // drop the pens present both before and after the erase
                                for (int k = 0; k < ps.size(); k++) {
                                    Pen pen = ps.get(k);
                                    int index = 0;
                                    boolean find = false;
                                    for (Pen b : bs) {
                                        if (pen.getId() == b.getId()) {
                                            find = true;
                                            break;
                                        }
                                        index++;
                                    }
                                    if (find) {
                                        bs.remove(index);
                                        // Stepping k back keeps the next pen from being skipped
                                        // after the removal.
                                        ps.remove(k);
                                        k--;
                                    }
                                }

                                newList.addAll(ps);

                                for (Pen pen : ps) {
                                    add.put(pen.getId());
                                }

                                for (Pen pen : bs) {
                                    remove.put(pen.getId());
                                }

                                indexObj.put("add", add);
                                indexObj.put("remove", remove);
                                indexs.put(indexObj);
                            }

                            pageData.put("pages", indexs);

                            arrays.put(pageData);
                        }
                        // Event 42 carries the added pens and the per-page changes; createList is
                        // emptied so the next event reports no created materials.
                        m.handleEventListener(42, newList, arrays.toString());
                        createList = new ArrayList<>();
                    }

                    JSONObject data;
                    data = new JSONObject();
                    data.put("id", m.getRoleIndex());
                    data.put("split", true);
                    JSONArray jsonArray;
                    jsonArray = new JSONArray();
                    // Before materials with no after material of the same id are reported as
                    // removed; before [A,B] and after [A,C,D] report B.
                    for (Material m1 : mBeforeMaterials) {
                        boolean find = false;
                        for (Material m2 : mAfterMaterials) {
                            if (m1.getId() == m2.getId()) {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            XLog.dbg("remove: " + m1.getId());
                            jsonArray.put(m1.getId());
                        }
                    }

                    data.put("ids", jsonArray);
                    // Created materials are the after list minus the before list, compared with
                    // equals; in that example C and D.
                    createList.removeAll(mBeforeMaterials);

                    for (Material tp : createList) {
                        XLog.dbg("  add: " + tp.getId());
                    }

                    m.handleEventListener(29, createList, data.toString()
                    );
                } catch (Exception e) {
                    XLog.error("erase split", e);
                }
            }
        } else {
            // When nothing was split and erase-back is set, the manager switches back to paint
            // mode.
            if (m.isEraseBack()) {
                m.setMode(PanelManager.MODE_PAINT, false, true);

            }
            if (m.isInRoom()) {
                List<Material> createList = new ArrayList<>(mAfterMaterials);
                try {
                    JSONObject data;
                    data = new JSONObject();
                    data.put("id", m.getRoleIndex());
                    // Without a split, event 29 reports split false and an empty id array.
                    data.put("split", false);
                    JSONArray jsonArray;
                    jsonArray = new JSONArray();
                    data.put("ids", jsonArray);
                    m.handleEventListener(29, createList, data.toString()
                    );
                } catch (Exception e) {

                }
            }
        }

        finish = true;
    }

    @Override
    public boolean readObject(DataReader dr) throws IOException {
        super.readObject(dr);

        int len = 0;

        byte bytes[] = new byte[4];

        mBeforeMaterialIdList = new ArrayList<Integer>();
        mAfterMaterialIdList = new ArrayList<Integer>();
        mShapeMaterialIdList = new ArrayList<Integer>();

        len = Utils.readInputStreamInt(dr, bytes);

        for (int i = 0; i < len; ++i) {
            if (dr.read(bytes) != bytes.length)
                return false;
            int mid = Utils.byteArrayToInt(bytes);
            mBeforeMaterialIdList.add(mid);
        }
        len = Utils.readInputStreamInt(dr, bytes);
        for (int i = 0; i < len; ++i) {
            if (dr.read(bytes) != bytes.length)
                return false;
            int mid = Utils.byteArrayToInt(bytes);
            mAfterMaterialIdList.add(mid);
        }

        if (readVersionId >= 20190107) {
            len = Utils.readInputStreamInt(dr, bytes);
            for (int i = 0; i < len; ++i) {
                int mid = Utils.readInputStreamInt(dr, bytes);
                mShapeMaterialIdList.add(mid);
            }
        }

        return true;
    }


    /**
     * Replaces the list reference; the caller's list becomes this action's list.
     */
    public void setAfterMaterials(ArrayList<Material> afterMaterials) {
        mAfterMaterials = afterMaterials;
    }

    public boolean isLockSize() {
        return mLockSize;
    }

    public void setLockSize(boolean lockSize) {
        mLockSize = lockSize;
    }

    public boolean isFinish() {
        return finish;
    }

    private boolean finish = false;

    /**
     * Clears this action's state and the shared eraser, paint, bitmap and size, so the next
     * drawEraser rebuilds its paint at the default size.
     */
    public void reset() {
        mSplit = false;
        mLastTouchEventTime = 0;
        mEraser = null;
        EraseAction.mEraserPaint = null;
        EraseAction.mEraserBitmap = null;

        EraseAction.width = DEFAULT_WIDTH;
        EraseAction.height = DEFAULT_HEIGHT;
    }

    /**
     * Like reset() but keeps the shared paint, bitmap and size.
     */
    public void clearStatus() {
        mSplit = false;
        mLastTouchEventTime = 0;
        mEraser = null;
    }

    @Override
    public Rect redo(PanelManager mgr) {
        Rect rect = new Rect();

        if (mWorkedRect.isEmpty()) {
            for (Material m : mBeforeMaterials) {
                if (!(mAfterMaterials.contains(m)))
                    rect.union(m.rect());
            }
            for (Material m : mAfterMaterials) {
                if (!(mBeforeMaterials.contains(m))) {
                    rect.union(m.rect());
                }
            }
            mWorkedRect.set(rect);
        } else {
            rect.set(mWorkedRect);
        }
        List<Material> target = getTargeMaterials(mgr);
        target.clear();
        target.addAll(mAfterMaterials);
        return rect;
    }

    @Override
    public Rect undo(PanelManager mgr) {
        Rect rect = new Rect();

        if (mWorkedRect.isEmpty()) {
            for (Material m : mBeforeMaterials) {
                if ((m != null) && !mAfterMaterials.contains(m)) {
                    rect.union(m.rect());
                }
            }
            for (Material m : mAfterMaterials) {
                if ((m != null) && !mBeforeMaterials.contains(m)) {
                    rect.union(m.rect());
                }
            }
            mWorkedRect.set(rect);
        } else {
            rect.set(mWorkedRect);
        }

        List<Material> target = getTargeMaterials(mgr);
        target.clear();
        target.addAll(mBeforeMaterials);
        return rect;
    }


    @Override
    public boolean writeObject(OutputSink dw) throws IOException {
        // Raises the stored version to at least 20190107 before the superclass writes it, so
        // readObject takes the branch for the third list.
        if (super.serialVersionUID < serialVersionUID) {
            super.serialVersionUID = serialVersionUID;
        }
        super.writeObject(dw);

        // Each id is written as a 4-byte int after its list's count, the layout readObject
        // expects.
        int len = mBeforeMaterials.size();
        dw.write(Utils.intToByteArray(len));
        for (int i = 0; i < len; ++i) {
            Material m = mBeforeMaterials.get(i);
            dw.write(Utils.intToByteArray(m.getId()));
        }
        len = mAfterMaterials.size();
        dw.write(Utils.intToByteArray(len));
        for (int i = 0; i < len; ++i) {
            Material m = mAfterMaterials.get(i);
            dw.write(Utils.intToByteArray(m.getId()));
        }

        // A zero count for the third list, so readers of this version read an empty list.
        dw.write(Utils.intToByteArray(0));

        return true;
    }

    public void setSplit(boolean split) {
        this.mSplit = split;
    }

    @Override
    public void linkMaterial(List<Material> newMaterials) {
        for (Material m : newMaterials) {
            int id = m.getId();
            if (mBeforeMaterialIdList.contains(id)) {
                mBeforeMaterials.add(m);
            }
            if (mAfterMaterialIdList.contains(id)) {
                mAfterMaterials.add(m);
            }
        }
    }


    /**
     * Ids restored by readObject and consumed by linkMaterial.
     */
    private List<Integer> mBeforeMaterialIdList = null;
    private List<Integer> mAfterMaterialIdList = null;
    private List<Integer> mShapeMaterialIdList = null;

    /**
     * Returns the live list, not a copy.
     */
    public List<Material> getBeforeMaterials() {
        return mBeforeMaterials;
    }

    public List<Material> getAfterMaterials() {
        return mAfterMaterials;
    }

    public void setBeforeMaterials(ArrayList<Material> beforeMaterials) {
        mBeforeMaterials = beforeMaterials;
    }

}
