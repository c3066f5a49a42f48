/*
 * Turns touch pointer samples into pen strokes on a drawing panel, and keeps a finished stroke's
 * materials so it can be undone and redone. onTouch splits a MotionEvent into per-pointer calls
 * that pass through dispatchPointer into onPointEvent. onPointEvent feeds each point to that
 * pointer's PathHelp smoother and draws the growing path on the panel's working canvas. On lift it
 * wraps the Pen in a new PenAction and adds both to the page. In accelerated mode, drawRegion
 * composes each dirty area into the static drawBitmap through cacheCanvas and passes it to
 * PaintView.handleOffset, so setCacheSize must have created that canvas first. Per-pointer state
 * sits in static fields shared by all instances.
 */
package com.obtenor.paint.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obtenor.paint.NotePage;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.PenDataPoint;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PenAction extends Action {
    /**
     * When true, isAccelerated returns false whatever PaintView.ACCELERATE says, so strokes are
     * shown with panel.drawScreen instead of drawRegion.
     */
    public static boolean accelerateDisabled = false;
    /**
     * Template for each stroke's PenInfo; onPointEvent copies it and then overrides color, width
     * and alpha. Its width alone picks the smoothing tolerance passed to PathHelp.onTouch.
     */
    private PenInfo penInfo = new PenInfo();
    /**
     * Fetched from the panel again on every drawn sample; on ACTION_DOWN the previous one is
     * released before a new one is taken.
     */
    private Canvas workingCanvas = null;
    /**
     * Screen area of strokes lifted during accelerated drawing. It is set to null after ACTION_UP
     * and recreated at the start of the next onPointEvent.
     */
    private transient Rect dirtyRect = null;
    /**
     * Static and created lazily by either onTouch or onPointEvent, so one pool of pointer slots
     * serves every PenAction instance.
     */
    private static TouchPaintData touchPaintData = null;
    private boolean fingerPen = false;
    /**
     * Holds slots for pointer ids outside the pool range and for fakeAsX events. An entry is made
     * only on ACTION_DOWN and removed when that pointer lifts.
     */
    private static Map<Integer, BasePointData> pointDataMap = new ArrayMap<Integer, BasePointData>();
    /**
     * Used only in non-accelerated mode, on single-pointer strokes, to draw a predicted tail ahead
     * of the real stroke.
     */
    private PathPrediction pathPrediction = null;
    private PathHelp smoothPath = null;
    private boolean predicting = false;
    /**
     * Bounds used by drawRegion's clamping and by screenshot; setCacheSize replaces them with the
     * cache size.
     */
    private static int screenWidth = 1920;
    private static int screenHeight = 1080;
    private static Canvas tempCanvas = null;
    /**
     * Screen-sized capture that drawRegion uses as the backdrop for transparent panels when
     * present; it is null until the screenshot thread finishes.
     */
    private static Bitmap cacheBitmap = null;
    private static Bitmap screenshotBitmap = null;

    /**
     * Draws into drawBitmap. Both are created together by setCacheSize, and drawRegion uses
     * cacheCanvas without a null check.
     */
    public static Canvas cacheCanvas = null;
    public static Bitmap drawBitmap = null;
    /**
     * Set by setOverlay; drawRegion paints it whole at overlayRect's top-left corner over the
     * composed area.
     */
    private static Bitmap overlayBitmap = null;
    private static Rect overlayRect = new Rect();
    /**
     * Set by setTint; when on, drawRegion fills the composed area with tintColor after everything
     * else is drawn.
     */
    private static boolean forceTint = false;
    private static int tintColor = 0x8858AEB7;

    /**
     * Fixed pool of pointCount slots built once, each with its own smoother, path and bounds. Each
     * helper's construction width is replaced on every event by setPenWidth in onPointEvent. As an
     * inner class it keeps a reference to the PenAction that created it, even though it is stored
     * in a static field.
     */
    public class TouchPaintData {
        ArrayList<BasePointData> points = null;
        /**
         * Unions each stroke's screen rect on lift in accelerated mode. Triple-flash panels redraw
         * it twice on ACTION_UP, and it is emptied afterwards.
         */
        transient Rect dirtyRect = new Rect();
        public int pointCount = 50;

        public TouchPaintData() {
            points = new ArrayList<BasePointData>();
            for (int i = 0; i < pointCount; i++) {
                BasePointData data = new BasePointData(
                    new PathHelp(PenAction.this.getWidth()), new Path(), new Rect());
                points.add(data);
            }
        }

        /**
         * No range check is made here, so an id outside 0..pointCount-1 throws
         * IndexOutOfBoundsException. onPointEvent checks the range first; onTouch always asks for
         * slot 0.
         */
        BasePointData get(int pointId) {
            return points.get(pointId);
        }
    }

    public void init() {}

    public PenAction() {
        init();
    }

    public PenAction(PanelManager panel) {
        setPanelManager(panel);
        init();
    }

    /**
     * Wraps a finished stroke's Pen as this action's only material; create calls it when a stroke
     * lifts.
     */
    private PenAction(Pen pen) {
        materials.add(pen);
        init();
    }

    public static PenAction create(Pen pen) {
        return new PenAction(pen);
    }

    public static Pen newPen(PanelManager panelManager, Path path, PenInfo info) {
        Pen pen = new Pen(panelManager, path, info);

        return pen;
    }

    /**
     * Drops the two canvas references and recycles drawBitmap, cacheBitmap and screenshotBitmap.
     * bitmap4k and overlayBitmap are left alone.
     */
    public static void recycleBitmaps() {
        if(tempCanvas != null)
        {
            tempCanvas = null;
        }
        if(cacheCanvas != null)
        {
            cacheCanvas = null;
        }
        if(drawBitmap != null)
        {
            drawBitmap.recycle();
        }
        if(cacheBitmap != null)
        {
            cacheBitmap.recycle();
        }
        if(screenshotBitmap != null)
        {
            screenshotBitmap.recycle();
        }
    }


    public static void drawRect(final PanelManager mPanelManager, final Rect rect) {
        drawRegion(mPanelManager, rect, null);
    }

    /**
     * Allocated at 3840x2160 on the first drawRegion call made while PaintView.is4kOverride is
     * set, then reused. Dirty rects are doubled when drawn into it.
     */
    static Bitmap bitmap4k = null;

    /**
     * Composes one screen rectangle and sends it to PaintView.handleOffset with the panel's touch
     * offset. rect is changed in place: it is clamped to the screen, to the clip rect in
     * fixed-page mode and to the current bitmap, so callers see the clamped bounds afterwards. It
     * returns without drawing if the panel is stopped or the clamped rect is empty. creator is not
     * read here.
     */
    public static void drawRegion(final PanelManager mPanelManager, final Rect rect,
                                  final Object creator) {
        if (mPanelManager.isStop() || mPanelManager.isStopAcc()) {
            return;
        }
        // Clamps to the screen with edges kept one pixel inside. With 1920x1080, (-5, 10, 2000,
        // 50) becomes (0, 10, 1919, 50).
        if (rect.left < 0) {
            rect.left = 0;
        }
        if (rect.top < 0) {
            rect.top = 0;
        }
        if (rect.right >= screenWidth) {
            rect.right = screenWidth - 1;
        }
        if (rect.bottom >= screenHeight) {
            rect.bottom = screenHeight - 1;
        }
        // 判断clipRect边界，防止画到区域外
        if (mPanelManager.isFixedPageMode()) {
            RectF clipRectF = mPanelManager.getClipRect();
            if (rect.left < clipRectF.left) {
                rect.left = (int) clipRectF.left;
            }
            if (rect.top < clipRectF.top) {
                rect.top = (int) clipRectF.top;
            }
            if (rect.right > clipRectF.right) {
                rect.right = (int) clipRectF.right;
            }
            if (rect.bottom > clipRectF.bottom) {
                rect.bottom = (int) clipRectF.bottom;
            }
        }
        // Measured before the empty check; after clamping, width and height are never negative on
        // the path that reaches the bitmap checks.
        int subWidth = Math.abs(rect.width());
        int subHeight = Math.abs(rect.height());
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        Bitmap currentBmp = mPanelManager.getCurrentBitmap();
        // 超出图片边界时，防止越界操作
        if (subWidth + rect.left >= currentBmp.getWidth()) {
            // The rect.left terms cancel, so right becomes the current bitmap's width. With a
            // 1920-wide bitmap, left 1800 and width 200, right becomes 1920.
            rect.right = rect.left + currentBmp.getWidth() - rect.left;
        }
        if (subHeight + rect.top >= currentBmp.getHeight()) {
            rect.bottom = rect.top + currentBmp.getHeight() - rect.top;
        }
        // Rect right and bottom are exclusive, so an edge left at screenWidth - 1 by the clamp
        // above is pushed back out. Right 1919 becomes 1920, and the last column is included.
        if (rect.bottom == screenHeight - 1) {
            rect.bottom = screenHeight;
        }
        if (rect.right == screenWidth - 1) {
            rect.right = screenWidth;
        }
        if (rect.right < 0) {
            rect.right = 0;
        }
        if (rect.bottom < 0) {
            rect.bottom = 0;
        }
        // A second check is needed because the bitmap and clip clamps above can collapse the rect.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        // Serves only as the source bounds when a pixel snapshot is drawn back into rect.
        Rect regionRect = new Rect();
        int offsetX = mPanelManager.getTouchOffsetX();
        int offsetY = mPanelManager.getTouchOffsetY();
        // 透明背景需自己合成
        if (mPanelManager.isTransparentBackground() && !mPanelManager.isBitmapScreen()) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            cacheCanvas.save();
            cacheCanvas.clipRect(rect);
            // Without a screenshot, only this rect's pixels are read. A 100x50 rect gives a
            // 5000-int buffer, drawn from (0,0,100,50) back onto rect.
            if (screenshotBitmap == null) {
                int[] pixels = new int[rect.width() * rect.height()];
                PaintView.getPixels(rect.left, rect.top, rect.right, rect.bottom, pixels);
                Bitmap pixelBmp = Bitmap.createBitmap(pixels, rect.width(), rect.height(),
                                                      Bitmap.Config.ARGB_8888);
                regionRect.set(0, 0, pixelBmp.getWidth(), pixelBmp.getHeight());
                cacheCanvas.drawBitmap(pixelBmp, regionRect, rect, paint);
            } else {
                // The screenshot has screen size, so the same rect serves as both source and
                // destination.
                cacheCanvas.drawBitmap(screenshotBitmap, rect, rect, paint);
            }
            cacheCanvas.drawBitmap(mPanelManager.getCurrentBitmap(), rect, rect, paint);
            if (!mPanelManager.isInOfficeMode() && overlayBitmap != null &&
                Rect.intersects(overlayRect, rect)) {
                cacheCanvas
                    .drawBitmap(overlayBitmap, overlayRect.left, overlayRect.top, new Paint());
            }
            if (forceTint) {
                cacheCanvas.drawColor(tintColor);
            }
            cacheCanvas.restore();

            if (PaintView.is4kOverride && bitmap4k == null) {
                bitmap4k = Bitmap.createBitmap(3840, 2160, Bitmap.Config.ARGB_8888);
            }

            // Destination coordinates are doubled; (10, 20, 110, 70) becomes (20, 40, 220, 140).
            // The area is cleared first so earlier content in bitmap4k does not mix with the new
            // scaled image. Bitmap filtering is added to the draw flags to smooth the upscale.
            if (PaintView.is4kOverride) {
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap4k);
                Rect rectDst = new Rect(rect);
                rectDst.left *= 2;
                rectDst.right *= 2;
                rectDst.top *= 2;
                rectDst.bottom *= 2;

                canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                                                              Paint.ANTI_ALIAS_FLAG |
                                                              Paint.FILTER_BITMAP_FLAG));
                canvas.save();
                canvas.clipRect(rectDst);
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(drawBitmap, rect, rectDst, paint);
                canvas.restore();
                PaintView.handleOffset(rectDst.left, rectDst.top, rectDst.right, rectDst.bottom,
                                       offsetX, offsetY, bitmap4k);
            } else {
                PaintView.handleOffset(rect.left, rect.top, rect.right, rect.bottom, offsetX,
                                       offsetY, drawBitmap);
            }
        } else {
            // Opaque panels and bitmap screens: which layers are composed depends on 4k override,
            // office mode, overlay and tint.
            if (PaintView.is4kOverride && bitmap4k == null) {
                bitmap4k = Bitmap.createBitmap(3840, 2160, Bitmap.Config.ARGB_8888);
            }
            Paint paint = new Paint();
            mPanelManager.getCurrentPage();
            mPanelManager.getShapeMatrix();

            if (PaintView.is4kOverride || mPanelManager.isInOfficeMode() || overlayBitmap != null || forceTint) {
                boolean isIntersectOverlayRect = Rect.intersects(overlayRect, rect);
                // An overlay hit or tint without 4k composes the full stack into cacheCanvas:
                // background, current bitmap, working stroke, overlay, tint.
                if (!PaintView.is4kOverride &&
                    (isIntersectOverlayRect || forceTint)) {
                    if (!mPanelManager.isBitmapScreen()) {
                        mPanelManager.drawBackgroundToCanvas(cacheCanvas, rect);
                    }
                    if (!mPanelManager.isTransparentBackground()) {
                        mPanelManager.drawBackgroundToCanvas(cacheCanvas, rect);
                    }
                    cacheCanvas.drawBitmap(mPanelManager.getCurrentBitmap(), rect, rect, paint);
                    if (mPanelManager.getWorkingCanvas() != null) {
                        Bitmap curB = mPanelManager.getWorkingBitmap();
                        if (curB != null && !curB.isRecycled()) {
                            cacheCanvas.drawBitmap(curB, rect, rect, paint);
                        }
                    }
                    if (!mPanelManager.isInOfficeMode() && overlayBitmap != null) {
                        cacheCanvas
                            .drawBitmap(overlayBitmap, overlayRect.left, overlayRect.top, new Paint());
                    }
                    if (forceTint) {
                        cacheCanvas.drawColor(tintColor);
                    }
                    PaintView.handleOffset(rect.left, rect.top, rect.right, rect.bottom, offsetX,
                                           offsetY, drawBitmap);
                } else if (PaintView.is4kOverride) {
                    Canvas canvas = new Canvas();
                    Bitmap cBitmap = mPanelManager.getWorkingBitmap();
                    canvas.setBitmap(bitmap4k);
                    Rect rectDst = new Rect(rect);
                    rectDst.left *= 2;
                    rectDst.right *= 2;
                    rectDst.top *= 2;
                    rectDst.bottom *= 2;

                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                                                                  Paint.ANTI_ALIAS_FLAG |
                                                                  Paint.FILTER_BITMAP_FLAG));
                    canvas.save();
                    canvas.clipRect(rectDst);
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(mPanelManager.getCurrentBitmap(), rect, rectDst, paint);
                    if (cBitmap != null && !cBitmap.isRecycled()) {
                        canvas.drawBitmap(cBitmap, rect, rectDst, paint);
                    }

                    canvas.restore();
                    PaintView.handleOffset(rectDst.left, rectDst.top, rectDst.right, rectDst.bottom,
                                           offsetX, offsetY, bitmap4k);
                } else if (mPanelManager.getWorkingCanvas() != null) {
                    Bitmap cBitmap = mPanelManager.getWorkingBitmap();
                    if (!mPanelManager.isTransparentBackground()) {
                        mPanelManager.drawBackgroundToCanvas(cacheCanvas, rect);
                    }
                    cacheCanvas.drawBitmap(mPanelManager.getCurrentBitmap(), rect, rect, paint);
                    if (cBitmap != null && !cBitmap.isRecycled()) {
                        cacheCanvas.drawBitmap(cBitmap, rect, rect, paint);
                    }
                    PaintView.handleOffset(rect.left, rect.top, rect.right, rect.bottom, offsetX,
                                           offsetY, drawBitmap);
                } else {
                    if (!mPanelManager.isBitmapScreen()) {
                        mPanelManager.drawBackgroundToCanvas(mPanelManager.getCanvas(), rect);
                    }
                    PaintView.handleOffset(rect.left, rect.top, rect.right, rect.bottom, offsetX,
                                           offsetY, mPanelManager.getCurrentBitmap());
                }
            } else {
                if (mPanelManager.getWorkingCanvas() != null) {
                    // 先清除该区域，再在裁剪后的画布上合成
                    cacheCanvas.save();
                    // Clearing happens under its own save and restore so that the panel's clip,
                    // applied next, does not limit the clear.
                    cacheCanvas.clipRect(rect);
                    cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    cacheCanvas.restore();
                    cacheCanvas.save();
                    // The panel's clip limits the composed layers; the restore below removes it
                    // before cacheCanvas is used again.
                    mPanelManager.clipCanvas(cacheCanvas);
                    Bitmap cBitmap = mPanelManager.getWorkingBitmap();
                    if (!mPanelManager.isTransparentBackground()) {
                        mPanelManager.drawBackgroundToCanvas(cacheCanvas, rect);
                    }
                    cacheCanvas.drawBitmap(mPanelManager.getCurrentBitmap(), rect, rect, paint);
                    if (cBitmap != null && !cBitmap.isRecycled()) {
                        cacheCanvas.drawBitmap(cBitmap, rect, rect, paint);
                    }
                    cacheCanvas.restore();
                    PaintView.handleOffset(rect.left, rect.top, rect.right, rect.bottom, offsetX,
                                           offsetY, drawBitmap);
                } else {
                    if (!mPanelManager.isBitmapScreen()) {
                        mPanelManager.drawBackgroundToCanvas(mPanelManager.getCanvas(), rect);
                    }
                    PaintView.handleOffset(rect.left, rect.top, rect.right, rect.bottom, offsetX,
                                           offsetY, mPanelManager.getCurrentBitmap());
                }
            }
        }
    }

    // 将矩形限制在位图范围内后提交显示
    public static void clampAndOffset(final PanelManager mPanelManager, final Rect rect, Bitmap currentBmp) {
        // Unlike drawRegion, edges are clamped to the bitmap with exclusive bounds (right may
        // equal the width), nothing is composed, and currentBmp itself is sent.
        int offsetX = mPanelManager.getTouchOffsetX();
        int offsetY = mPanelManager.getTouchOffsetY();
        if (rect.left < 0) {
            rect.left = 0;
        }
        if (rect.top < 0) {
            rect.top = 0;
        }
        if (rect.right > currentBmp.getWidth()) {
            rect.right = currentBmp.getWidth();
        }
        if (rect.bottom > currentBmp.getHeight()) {
            rect.bottom = currentBmp.getHeight();
        }
        PaintView.handleOffset(rect.left, rect.top, rect.right, rect.bottom, offsetX, offsetY, currentBmp);
    }

    /**
     * Handles one pointer sample given in image coordinates. On a down it draws a dot and starts a
     * Pen, then returns. On later samples it draws the smoothed path on the working canvas. On a
     * lift it stores the path in the Pen, wraps it in a new PenAction and adds both to the page.
     * When the panel is in a room and notifyNet is set, downs and drawn samples are sent as JSON
     * through handleEventListener code 46.
     */
    public void onPointEvent(final PanelManager panel, final int pointerId, final int action,
                                final float rawX, final float rawY, final long eventTime, final int index,
                                final float penWidth, final int toolType, float originWidth, final int color, final int alpha,
                                final long downTime, final long origEventTime, boolean fakeAsX, boolean notifyNet) {
        // Unless finger pens are enabled on the panel, only samples with tool type 2 are drawn.
        if (!panel.isEnableFingerPen() && toolType != 2) {
            return;
        }

        if (dirtyRect == null) {
            dirtyRect = new Rect();
        }

        if (touchPaintData == null) {
            touchPaintData = new TouchPaintData();
        }

        final BasePointData data;
        final Rect bounds = new Rect();

        // Ids 0..49 use the preallocated pool unless fakeAsX is set. Other ids use the map, where
        // only ACTION_DOWN makes a slot, so a move for an unknown id such as 70 is dropped.
        if (!fakeAsX && touchPaintData != null && pointerId >= 0 &&
            pointerId < touchPaintData.pointCount) {
            data = touchPaintData.get(pointerId);
        } else {
            BasePointData pData = pointDataMap.get(pointerId);
            if (pData == null) {
                if (action == MotionEvent.ACTION_DOWN) {
                    pData = new BasePointData(new PathHelp(originWidth), new Path(), new Rect());
                    pData.drawn = true;
                    pointDataMap.put(pointerId, pData);
                } else {
                    return;
                }
            }
            data = pData;
        }
        final PathHelp mPathHelp = data.pathHelp;
        final TransformMatrix mMatrix = panel.getShapeMatrix();
        // The helper's width is reset to originWidth on each sample, so the width fixed when the
        // pool was built does not stay in effect.
        mPathHelp.action = action;
        mPathHelp.setPenWidth(originWidth);

        // A new gesture drops any working canvas still held from the last one and starts an empty
        // dirty area.
        if (action == MotionEvent.ACTION_DOWN) {
            if (workingCanvas != null) {
                panel.releaseWorkingCanvas();
                workingCanvas = null;
            }
            data.drawn = true;
            workingCanvas = panel.getWorkingCanvas();
            dirtyRect.setEmpty();

        }

        // drawn is cleared on lift and by clearPointStates, so samples that arrive before the next
        // down are ignored.
        if (!data.drawn) {
            return;
        }
        workingCanvas = panel.getWorkingCanvas();
        // A fresh copy keeps the per-event color, width and alpha out of the penInfo template.
        PenInfo info = new PenInfo();
        info.set(penInfo);
        info.setColor(color);
        info.setWidth(originWidth);
        info.setAlpha(alpha);
        // A Pen is started on any down, or when the slot has none yet. fakeAsX pens take pointerId
        // as their id, which is also the id written into outgoing messages.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
            data.pen == null) {
            data.drawn = true;
            data.pen = newPen(panel, new Path(), info);
            if (fakeAsX) {
                data.pen.setId(pointerId);
            }
        }

        final Pen mPen = data.pen;

        final Path tempPath = data.path;
        final Rect rect = data.bounds;
        // The tolerance comes from the template width, not originWidth. Width 8 gives 3.2, width
        // 15 gives 6, and width 30 gives 10.
        float penSize = getWidth();
        if (penSize < 10) {
            mPathHelp.onTouch(rawX, rawY, action, 3.2f);
        } else if (penSize < 20) {
            mPathHelp.onTouch(rawX, rawY, action, penSize / 2.5f);
        } else {
            mPathHelp.onTouch(rawX, rawY, action, penSize / 3);
        }

        // Down events only plant a dot and return, so the smoothed path grows from the samples
        // that follow.
        if (action == MotionEvent.ACTION_DOWN ||
            (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
            // 落笔时先画一个点
            data.drawn = true;
            // Half the stroke width in screen pixels. Width 10 at scale 1.5 gives 7, so bounds is
            // a 14-pixel square around the point.
            int scaleWidth = (int) (info.width / 2.0f * panel.getScale());
            float pointX = rawX;
            float pointY = rawY;
            float screenX = panel.toScreenPosX(pointX);
            float screenY = panel.toScreenPosY(pointY);

            bounds.set((int) screenX - scaleWidth, (int) screenY - scaleWidth,
                       (int) screenX + scaleWidth, (int) screenY + scaleWidth);

            Paint paint = createPaint(info);
            // Only opaque pens get an immediate dot on the panel canvas; translucent pens show
            // nothing until they move.
            if (alpha == 0xff) {
                paint.setStrokeWidth(info.width * panel.getScale());
                panel.getCanvas().drawPoint(screenX, screenY, paint);

                if (isAccelerated()) {
                    drawRegion(panel, bounds, this);
                } else {
                    panel.drawScreen(bounds);
                }
            }

            // A 0.1-unit segment gives the Pen's first point a path and bounds that are not empty.
            Path path = new Path();
            path.moveTo(pointX, pointY);
            path.lineTo(pointX + 0.1f, pointY + 0.1f);
            RectF boundsF = new RectF();
            path.computeBounds(boundsF, true);

            PanelUtils.rectFtoRect(boundsF, bounds, 0);
            mPen.addPoint(pointX, pointY, bounds, path);
            // Resets the stroke's accumulated screen rect and scratch path for the new stroke.
            rect.setEmpty();
            tempPath.rewind();

            if (panel.isInRoom() && notifyNet) {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("id", mPen.getId());
                    msg.put("x", rawX);
                    msg.put("y", rawY);
                    msg.put("color", color);
                    msg.put("action", action);
                    msg.put("type", 2);
                    msg.put("width", originWidth);
                    msg.put("time", eventTime);
                    msg.put("alpha", alpha);

                    panel.handleEventListener(46, null, msg.toString());
                } catch (JSONException e) {
                    XLog.error("normal pen net", e);
                }
            }
            return;
        }
        // addToPath returns false while the smoother has no new segment. The sample is then
        // skipped with no drawing and no message.
        Path segment = new Path();
        if (!mPathHelp.addToPath(segment)) {
            return;
        }
        // Bounds in image coordinates, padded by half the width plus 3; width 10 gives a pad of 8.
        mPathHelp.pointsToRect(bounds, (int) info.width / 2 + 3);

        // A copy is stored because bounds is converted to screen coordinates on the next line.
        mPen.addPoint(rawX, rawY, new Rect(bounds), segment);

        panel.rectToScreenPos(bounds);

        // rect grows over the whole stroke; the triple-flash push and the dirty area on lift read
        // it.
        rect.union(bounds);
        Path path = mPathHelp.getPath();

        Paint paint = createPaint(info);
        // The working canvas is cleared and the whole smoothed path is redrawn on each sample,
        // unless network pens share the canvas.
        if (!panel.hasNetPens()) {
            PanelUtils.cleanCanvas(workingCanvas);
        }

        if(alpha != 0xff)
            Pen.drawScaledPathCopy(workingCanvas, mMatrix, path, paint);
        else
            Pen.drawScaledPath(workingCanvas, mMatrix, path, paint);

        // On triple-flash panels, the stroke's area is pushed once early, when the Pen reaches its
        // fifth point.
        if (panel.isTripleFlash() && isAccelerated() && mPen.getPointCount() == 5) {
            drawRegion(panel, rect, this);
        }

        // A lift turns the live stroke into a committed material plus an undoable PenAction.
        if (action == MotionEvent.ACTION_UP ||
            (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
            mPen.path = new Path(mPathHelp.getPath());
            PenAction penAction = create(mPen);
            mPen.actions().add(penAction);
            penAction.setTime(eventTime);

            // Without acceleration, the final stroke is drawn onto the panel canvas, and bounds is
            // grown to the Pen's whole rect so the drawScreen below covers it.
            if (!isAccelerated() && action == MotionEvent.ACTION_UP) {
                if (!panel.hasNetPens() && !notifyNet && (notifyNet || panel.getStatus() != 0)) {
                    panel.releaseWorkingCanvas();
                }
                mPen.draw(panel.getCanvas(), mMatrix);
                bounds.union(mPen.rect());
            }
            NotePage notepage = null;
            // Translucent pens are added as mark pens and redrawn with padding; opaque pens are
            // added as materials. The returned page records the action either way.
            if (alpha != 0xff) {
                notepage = panel.addMarkPen(mPen);
                panel.reDrawWidthPadding(mPen.rect());
            }else{
                notepage = panel.addMaterial(mPen);
            }
            panel.addAction(notepage, penAction);

            // Casting a long to int keeps only its low 32 bits.
            mPen.setExtraInt1((int) downTime);
            mPen.setExtraInt2((int) origEventTime);

            tempPath.rewind();
            // Marks the slot idle so stray samples are ignored, and frees a map slot so the id can
            // start afresh on its next down.
            data.drawn = false;
            if (pointDataMap.containsKey(pointerId)) {
                pointDataMap.remove(pointerId);
            }
        }

        if (!isAccelerated()) {
            panel.drawScreen(bounds);
        }

        // The accelerated path pushes the stroke's area through drawRegion on every drawn sample,
        // and the stroke's rect is added to both dirty areas on lift.
        if (isAccelerated()) {
            drawRegion(panel, bounds, this);
            if (action == MotionEvent.ACTION_UP ||
                (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                touchPaintData.dirtyRect.union(rect);
                dirtyRect.union(rect);
            }

            // On the final lift, nite writer strokes are drawn onto the panel canvas and
            // triple-flash panels redraw the pool's dirty area twice. Then the working canvas is
            // released and the saved area is refreshed. A copy is taken because dirtyRect is set
            // to null just after.
            if (action == MotionEvent.ACTION_UP) {
                if (isNiteWriter(panel)) {
                    mPen.draw(panel.getCanvas(), mMatrix);
                }

                if (panel.isTripleFlash()) {
                    panel.drawScreen(touchPaintData.dirtyRect);
                    panel.drawScreen(touchPaintData.dirtyRect);
                }
                Rect refreshRect = new Rect(dirtyRect);
                panel.releaseWorkingCanvas();
                panel.drawScreen(refreshRect);

                touchPaintData.dirtyRect.setEmpty();
                dirtyRect = null;
            }
        }

        // Moves and lifts that drew a segment are sent with the same fields as the down message.
        if (panel.isInRoom() && notifyNet) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("id", mPen.getId());
                msg.put("x", rawX);
                msg.put("y", rawY);
                msg.put("color", color);
                msg.put("action", action);
                msg.put("type", 2);
                msg.put("width", originWidth);
                msg.put("time", eventTime);
                msg.put("alpha", alpha);

                panel.handleEventListener(46, null, msg.toString());
            } catch (JSONException e) {
                XLog.error("normal pen net", e);
            }
        }
    }

    /**
     * Does nothing unless accelerated. Otherwise it recycles the old drawBitmap, makes a new w x h
     * cache and canvas, and sets the bounds drawRegion clamps to. drawRegion needs this call
     * before it runs.
     */
    public static void setCacheSize(int w, int h) {
        if(!isAccelerated())
        {
            return;
        }
        if(drawBitmap != null && !drawBitmap.isRecycled())
        {
            drawBitmap.recycle();
        }
        if(cacheCanvas != null)
        {
            cacheCanvas.setBitmap(null);
            
        }
        cacheCanvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        screenWidth = w;
        screenHeight = h;

        drawBitmap = bitmap;
        cacheCanvas.setBitmap(bitmap);
    }

    /**
     * Gives a paint round-capped, anti-aliased stroke style.
     */
    public static void applyPenPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    // 在新线程中截取屏幕
    public static void screenshot() {
        screenshotBitmap = null;
        Utils.runInNewThread(ignored -> {
            PanelUtils.startTime("api");
            screenshotBitmap = PanelUtils.screenshot(screenWidth, screenHeight);
            PanelUtils.flagTime("api end");
        });
    }
    
    public static boolean isAccelerated() {
        return !accelerateDisabled && PaintView.ACCELERATE;
    }

    /**
     * Clears drawBitmap to transparent through cacheCanvas and recycles cacheBitmap if present.
     */
    public static void clearCache() {
        if (tempCanvas != null) {
            tempCanvas = null;
        }
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
        }
        if (cacheCanvas != null) {
            cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    public static void setTint(boolean enabled, int color) {
        forceTint = enabled;
        tintColor = color;
    }

    public static void setOverlay(Bitmap bitmap, Rect rect) {
        overlayBitmap = bitmap;
        overlayRect.set(rect);
    }

    public void setColor(int color) {
        penInfo.color = color;
    }

    /**
     * Changes only the template width, which picks the smoothing tolerance; the return value is
     * always 0.
     */
    public int setWidth(float width) {
        penInfo.width = width;
        return 0;
    }

    /**
     * Marks every pool slot idle so further samples are ignored until the next down. Map slots and
     * the working canvas are left as they are.
     */
    public void clearPointStates(PanelManager panel, boolean touchCancel) {
        if (touchPaintData != null) {
            for (BasePointData pointData : touchPaintData.points) {
                pointData.drawn = false;
            }
        }
    }

    public void clearStatus() {
        PanelManager mPanelManager = getPanelManager();
        if (mPanelManager != null) {
            mPanelManager.releaseWorkingCanvas();
        }
    }

    /**
     * Attaching this action to the material's list lets the material carry the action that made
     * it.
     */
    @Override
    public void doAction(PanelManager panel, Material mMaterial) {
        mMaterial.actions().add(this);
    }

    @Override
    public boolean onTouch(PanelManager panel, MotionEvent event) {
        boolean working = true;
        int actionPointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionPointerIndex);
        int action = event.getActionMasked();
        // In accelerated mode, events other than move and up are also forwarded to
        // PaintView.doTouch with zero coordinates.
        if (PenAction.isAccelerated() && action !=
            MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            PaintView.doTouch(0, 0, action, 0);
        }
        // Prediction is set up only on a non-accelerated down, and the predicting flag is turned
        // on only for pens other than the nite writer.
        if (!isAccelerated() && action == MotionEvent.ACTION_DOWN) {
            pathPrediction = new PathPrediction();
            smoothPath = new PathHelp(2);
            if (!isNiteWriter(panel)) {
                predicting = true;
            }
        }

        if (touchPaintData == null) {
            touchPaintData = new TouchPaintData();
        }

        // A second pointer turns prediction off for the rest of the gesture; predicting becomes
        // true again only on the next down.
        if (event.getPointerCount() != 1) {
            predicting = false;
            smoothPath = null;
        }

        if (!isAccelerated()) {
            panel.drawScreen();
        }

        if (predicting && pathPrediction != null) {
            pathPrediction.onTouch(panel, event);
        }

        // Every pointer is dispatched; only the pointer named by the action index gets the real
        // action, and the others get MOVE. When a second finger goes down, id 1 gets POINTER_DOWN
        // and id 0 gets MOVE.
        boolean canMultiTouch = panel.isSupportMultiPen() || isFingerPen();

        long eventTime = event.getEventTime();
        event.getFlags();
        float penWidth = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            if (canMultiTouch) {
                int tempAction = action;
                if (pointerId != id) {
                    tempAction = MotionEvent.ACTION_MOVE;
                }
                penWidth = event.getSize(i);
                dispatchPointer(panel, id, tempAction, event.getX(i), event.getY(i), eventTime, i, penWidth, event);
            } else {
                break;
            }
        }

        // In single-pen mode, samples always go to slot 0, and only pointer id 0 or an up event is
        // drawn.
        if (canMultiTouch == false) {
            int pointId = event.getPointerId(event.getActionIndex());
            actionPointerIndex = event.getActionIndex();
            // 单笔模式下，除按下/抬起外的事件都按移动处理
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE &&
                    action != MotionEvent.ACTION_UP) {
                action = MotionEvent.ACTION_MOVE;
            }
            if ((pointId == 0 || PanelManager.isUpEvent(action)) &&
                    (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ||
                            action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN ||
                            action == MotionEvent.ACTION_POINTER_UP)) {
                penWidth = event.getSize(actionPointerIndex);
                dispatchPointer(panel, 0, action, event.getX(actionPointerIndex),
                                event.getY(actionPointerIndex), eventTime, actionPointerIndex,
                                penWidth, event);
            }
        }

        // The last two recorded points and the predicted target, or the current position if no
        // prediction exists, are smoothed into a short curve. It is drawn in screen coordinates
        // with an identity matrix. More than four points are needed; with six, points 4 and 5 are
        // used.
        if (predicting && action == MotionEvent.ACTION_MOVE) {
            Pen mPen = touchPaintData.get(0).pen;
            if (mPen == null) {
                return working;
            }
            if (isNiteWriter(panel)) {
                return working;
            }
            if (pathPrediction == null || !pathPrediction.canPrediction()) {
                return working;
            }
            int pointsCount = mPen.dataPoints.size();
            int startIndex = pointsCount - 2;
            if (pointsCount > 4) {
                PenDataPoint pointData = mPen.dataPoints.get(startIndex);
                PenDataPoint targetData = mPen.dataPoints.get(startIndex + 1);
                float pointX = panel.toScreenPosX(pointData.posX);
                float pointY = panel.toScreenPosY(pointData.posY);
                float targetX = panel.toScreenPosX(targetData.posX);
                float targetY = panel.toScreenPosY(targetData.posY);
                float checkX = 0;
                float checkY = 0;
                if (pathPrediction.isHasPrediction()) {
                    checkX = pathPrediction.getTargetX();
                    checkY = pathPrediction.getTargetY();
                } else {
                    checkX = event.getX();
                    checkY = event.getY();
                }
                smoothPath.midFactor = 0.5f;
                smoothPath.onTouch(pointX, pointY, MotionEvent.ACTION_DOWN);
                smoothPath.onTouch(targetX, targetY, MotionEvent.ACTION_MOVE);
                smoothPath.onTouch(checkX, checkY, MotionEvent.ACTION_MOVE);

                PenInfo info = new PenInfo();
                info.set(penInfo);
                info.setColor(panel.getPenColor());
                info.setWidth(panel.toScreenWidth(panel.getPenWidth()));
                if (isNiteWriter(panel)) {
                    info.setAlpha(80);
                }

                Paint paint = createPaint(info);
                Pen.drawScaledPathCopy(panel.getWorkingCanvas(), new TransformMatrix(), smoothPath.getPath(), paint);
            }
        }

        // The prediction state is dropped at the end of a gesture and rebuilt on the next down.
        if (action == MotionEvent.ACTION_UP) {
            pathPrediction = null;
            smoothPath = null;
        }

        return working;
    }


    @Override
    public Rect redo(PanelManager panel) {
        getTargeMaterials(panel).addAll(materials);
        Rect reDrawRect = new Rect();
        for (Material mat : materials) {
            reDrawRect.union(mat.rect());
        }

        return reDrawRect;
    }

    public Paint createPaint(PenInfo info) {
        return Pen.createPaint(info);
    }

    public float getWidth() {
        return penInfo.width;
    }

    /**
     * Converts screen coordinates to image coordinates and takes width and color from the panel.
     * Alpha is 80 for the nite writer and 255 otherwise, and samples are sent with fakeAsX false
     * and notifyNet true.
     */
    private void dispatchPointer(PanelManager panel,
                                   int pointerId, int action, float x, float y, long eventTime, int index, float size, MotionEvent event) {
        int toolType = event.getToolType(index);
        onPointEvent(panel, pointerId, action, panel.toImagePosX(x), panel.toImagePosY(y), eventTime, index, size, toolType, panel.getPenWidth(),
                     panel.getPenColor(), isNiteWriter(panel) ? 80 : 255, event.getDownTime(), event.getEventTime(), false, true);
    }

    /**
     * Pen settings stored as a fixed sequence of fields; readObject reads them back in the order
     * write uses.
     */
    public static class PenActionInfo implements PageStateHolder
    {
        public int color;
        public float width;
        public int reserved = 0;
        public int version = 1;

        // 依次写入：0、color、width、reserved、version
        public boolean write(OutputSink sink) throws IOException {
            sink.write(Utils.intToByteArray(0));
            sink.write(Utils.intToByteArray(this.color));
            sink.write(Utils.floatToByte(this.width));
            sink.write(Utils.intToByteArray(this.reserved));
            sink.write(Utils.intToByteArray(this.version));

            return true;
        }

        @Override
        public String toString() {
            return String.format("color=0x%04x, width=%f", color, width);
        }


        @Override
        public boolean readObject(DataReader dataReader) throws IOException {
            // One 4-byte buffer is reused for each field. The first int is read and discarded,
            // matching the leading 0 that write emits.
            byte[] temp = new byte[4];

            Utils.readInputStreamInt(dataReader, temp);
            this.color = Utils.readInputStreamInt(dataReader, temp);

            this.width = Utils.readInputStreamFloat(dataReader, temp);

            this.reserved = Utils.readInputStreamInt(dataReader, temp);

            this.version = Utils.readInputStreamInt(dataReader, temp);

            return false;
        }
    }

    public PanelManager.PenType getPenType() {
        // Falls back to the steel pen type when no panel manager is set.
        PanelManager manage = getPanelManager();

        if (manage == null) {
            return PanelManager.PenType.TYPE_STEEL_PEN;
        }
        return manage.getPenType();
    }

    public boolean isFingerPen() {
        return this.fingerPen;
    }

    public void setFingerPen(boolean fingerPen) {
        this.fingerPen = fingerPen;
    }

    public List<Integer> getTouchedIds(Rect rect) {
        return new ArrayList<>();
    }

    public boolean isNiteWriter(PanelManager panel) {
        return panel.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER;
    }

    public void onRefresh(PanelManager panel, boolean keepPen) {
    }

    @Override
    public Rect undo(PanelManager panel) {
        getTargeMaterials(panel).removeAll(materials);
        Rect reDrawRect = new Rect();
        for (Material mat : materials) {
            reDrawRect.union(mat.rect());
        }

        return reDrawRect;
    }

    /**
     * Per-pointer stroke state: the Pen being built, a drawn flag that gates samples, the
     * smoother, a scratch path, and the stroke's accumulated screen bounds.
     */
    public static class BasePointData {
        Pen pen;
        boolean drawn;
        PathHelp pathHelp;
        Path path;
        Rect bounds;

        public BasePointData(PathHelp pathHelp, Path path, Rect bounds) {
            this.pathHelp = pathHelp;
            this.path = path;
            this.bounds = bounds;
        }

    }
}
