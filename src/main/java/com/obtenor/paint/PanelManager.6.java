package com.obtenor.paint;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

public class PanelManager {
    /**
     * Static, so shared by every PanelManager. Callbacks receive the panel to tell instances
     * apart.
     */
    static List<OnNoteChangedListener> noteChangedListeners;
    static List<PanelManager> instances;

    private float lastScale = -1.0F;
    Paint bitmapPaint;
    List<Point> touchPoints = new ArrayList<>();
    private Selector selector = null;

    private boolean enabled = true;
    private int status = 5;
    private boolean bitmapReady = false;
    private OnBusyListener busyListener = null;
    private OnLongPressedListener longPressedListener = null;
    private OnSelectMoveListener selectMoveListener = null;
    private int zoomLevel = 1;

    PageStateHolder pageDrawHelper = new PageStateHolder();
    PageMatrix pageCalcMatrix = new PageMatrix();
    PageMatrix currentPage;
    PageMatrix nextPage;
    private PenAction funPenAction2 = new FunPenAction(null);
    int viewWidth = 1920;
    int screenHeight = 1080;

    private boolean completedDraw = false;
    private boolean actionDone = false;
    private String currentNotePath = null;

    private DisplayMetrics displayMetrics;

    private float lastX;
    private float boardOffsetX;
    private float boardOffsetY;

    private Canvas tempCanvas = new Canvas();
    private Canvas boardCanvas;
    private OfficeMaterial officeMaterial;
    private SelectAction selectAction;
    private List<NotePage> pages = new ArrayList<>();
    PanelNetManager netManager = null;

    private List<OnNotePageChanged> notePageListeners;

    /**
     * The image area (rect) and scale at which moveBitmap was rendered. drawContent uses them to
     * map the bitmap back onto the page.
     */
    public static class MoveShape {
        public float scale;
        public Rect rect = new Rect();

        @Override
        public String toString(){
            return  ("MoveShape: "+rect+", scale: "+scale);
        }
    }

    public interface ContinuousPageRunner {
        boolean run(NotePage page, PageMatrix matrix, int index);
    }

    private Bitmap moveBitmap;
    private MoveShape moveShape;

    /**
     * Preloads the page just past the range, in the direction of travel.
     */
    private void loadPageInBackground(final PageRange2 range, final boolean forward){
        int pageCount = pageCount();
        final NotePage page;
        if(forward && range.lastIndex < pageCount) page = getPage(range.lastIndex);
        else if(!forward && range.firstIndex >=0) page = getPage(range.firstIndex);
        else page = null;

        if(page != null) {
            // The note info and renderer are read on the calling thread and handed to the IO task.
            // Without note info, nothing is preloaded.
            final NoteInfo noteInfo = getNoteInfo();
            if(noteInfo == null) return;
            final String pdfPath = noteInfo.getPdfPath();
            final PdfRenderer pdfRenderer = getPdfRenderer();
            Utils.runInIOThread(0, (arg)-> preloadAdjacentPage(page, pdfPath, pdfRenderer, forward, arg));
        }
    }

    public static class OnNoteChangedListener {
        public void onWorkModeChanged(PanelManager panel, WorkMode mode) {}
        public void onNotePageInfoChanged(PanelManager panel, NotePage page, int pageIndex) {}
        public void onNotePathChanged(PanelManager panel, String notePath) {}
        public void onPageDeleted(PanelManager panel, int pageIndex, NotePage page) {}
        public void onTempPageChanged(int pageIndex) {}
        public void onSizedChanged(PanelManager panel) {}
        public void onNoteContentChanged(PanelManager panel) {}
        public void onShapeMatrixMoved(PanelManager panel) {}
        public void onCloudSyncLogin() {}
        public void onCloudSyncLogout() {}
        public void onCloudSyncStart() {}
        public void onCloudSyncEnd(boolean success, boolean cancelled) {}
    }

    private void redrawArea(Rect rect, boolean clearFirst){
        drawRectArea(rect, clearFirst, true);
    }

    private void notifyPageChangedDefault() {
        notifyPageChanged2(false);
    }

    private void onSelectCleared(Object arg) throws Exception {
        handleSelecteRelease(null);
    }

    private void refreshPageCache() {
        getCurrentPageIndex();
        // getNoteInfo() must be non-null here.
        renderHelper.getPageBitmap(getPdfRenderer(), getNoteInfo().getPdfPath(), getCurrentPage());
    }

    private void drawRectArea(Rect rect, boolean c, boolean rectValid){
        System.currentTimeMillis();
        if(status != 0 && status != 2) {
            invalidateView(rect);
        } else {
            invalidateView(rect);
        }
    }

    /**
     * Page listeners run first with the reset flag, then every note listener gets the current page
     * and index. Both lists are iterated directly, so they must be non-null.
     */
    private void notifyPageChanged2(boolean reset) {
        for (OnNotePageChanged changed : notePageListeners) {
            changed.onChanged(reset);
        }
        for (OnNoteChangedListener listener : noteChangedListeners) {
            listener.onNotePageInfoChanged(this, getCurrentPage(), getCurrentPageIndex());
        }
    }

    private Context context = null;
    PdfPageCache renderHelper = new PdfPageCache(this);

    /**
     * Nothing is removed first, so each call posts another message 4, due 500 ms later.
     */
    void scheduleBackgroundRedraw(){
        handler.sendEmptyMessageDelayed(4, 500L);
    }

    private boolean beyondPaper;
    private Bitmap backBitmap, screenBitmap;
    Bitmap cacheBitmap;

    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    private List<OnTouchListener> touchListeners = new ArrayList<>();
    private OnDrawEventListener drawEventListener = null;

    private float downY = 0.0F;
    private float offsetX = 0.0F;
    private boolean encircled = false, touchLocked = false;
    private float scaleStep = 0.1F;

    private int activePointerId = -1;
    private int lastPointerId = -1;
    private boolean noVisiblePage = false;
    private boolean drawEnabled = true;
    boolean contentDirty = false;
    private boolean animationStopped = false;
    int defaultPageLimit = 50;
    private EraseListener eraseListener = null;

    /**
     * The initial values describe an empty range: firstIndex is above lastIndex.
     */
    class PageRange2 {
        int firstIndex = Integer.MAX_VALUE;
        int lastIndex = -1;
    }

    private PageMatrix backgroundMatrixHolder;

    private boolean dispatchTouchEvent(MotionEvent event) {
        int eventAction = event.getActionMasked();
        event.getPointerCount();
        // Multi-touch raises defaultPageLimit from 50 to 550. Nothing in this method lowers it
        // again.
        if(event.getPointerCount() > 1) {
            defaultPageLimit = 550;
        }
        if(isDownEvent(eventAction)){
            PaintView.doTouch(0.0F, 0.0F, eventAction, 0);
        }
        if(!isDownEvent(eventAction) && !isUpEvent(eventAction) && eventAction != MotionEvent.ACTION_POINTER_DOWN && eventAction != MotionEvent.ACTION_POINTER_UP){
            float deltaX = event.getX() - boardOffsetX;
            float deltaY = event.getY() - boardOffsetY;
            Math.sqrt(deltaX*deltaX+deltaY*deltaY);
            for(int i=0; i< event.getHistorySize();i++){
                float newX = event.getHistoricalX(i);
                float newY = event.getHistoricalY(i);
                if(Utils.pointDistance(newX, newY, boardOffsetX, boardOffsetY) > -1.0){
                    boardOffsetX = newX;
                    boardOffsetY = newY;
                }
            }
            selectPenAction().onTouch(this, event);
        } else {
            selectPenAction().onTouch(this, event);
        }
        // The current position is stored only after the pen action has handled the event. During
        // onTouch, boardOffsetX/Y still hold the earlier point.
        boardOffsetY = event.getY();
        boardOffsetX = event.getX();
        handleTouch2(event);
        // netManager is dereferenced here and in handleTouchDown2, so it must be set before touch
        // events arrive. On an up event, a pending delayed screen area is redrawn.
        if(!hasNetPens()) {
            Rect c = netManager.getDelayUpdateScreenRect();
            if(!c.isEmpty() && isUpEvent(eventAction)){
                PaintView.doTouch(0.0F, 0.0F, MotionEvent.ACTION_UP, 0);
                drawScreen(c, true);
            }
        }
        // Always returns false.
        return false;
    }

    // Animation frame: moves (and optionally scales) the page until it has reached its target or left the view.
    private void onPageAnimationUpdate(boolean checkContinuous, ValueAnimator animator, NotePage page, float startX,
            float deltaX, float startY, float deltaY, boolean withScale, float startScale, float deltaScale,
            ValueAnimator updatedAnimator) {
        // In continuous mode the animation stops as soon as no page is visible: noVisiblePage is
        // set first and cleared only if the runner is called for at least one page.
        if (isContinuousFixedPages() && checkContinuous) {
            noVisiblePage = true;
            iterateContinuousPages(getCurrentPageIndex(), true, true, false, new ContinuousPageRunner() {
                @Override
                public boolean run(NotePage visiblePage, PageMatrix matrix, int index) {
                    PanelManager.this.noVisiblePage = false;
                    return true;
                }
            });
            if (noVisiblePage) {
                animationStopped = true;
            }
        }
        // animationStopped is not cleared here, so once set, every later frame takes this stop
        // path.
        if (animationStopped) {
            animator.cancel();
            getAdjustPage();
            endMove();
            // A finger still on the screen keeps the move state, so the touch code can finish the
            // gesture.
            if (!isTouching()) {
                moving = Boolean.FALSE;
            }
            reDrawBackground();
            reDraw();
            return;
        }
        beginMove();
        moving = Boolean.TRUE;
        // Offsets are interpolated linearly: startX 100, deltaX -200 and a fraction of 0.25 give
        // an x offset of 50. Scale is interpolated the same way.
        float floatValue = (Float) updatedAnimator.getAnimatedValue();
        // If the user has switched pages during the animation, frames no longer move or redraw the
        // new page (except in continuous mode).
        if (getCurrentPage() == page || isContinuousFixedPages()) {
            offset(deltaX * floatValue + startX, deltaY * floatValue + startY);
            if (withScale) {
                scale(startScale + floatValue * deltaScale, true);
            }
        }
        Utils.currentTime();
        if (getCurrentPage() == page || isContinuousFixedPages()) {
            reDraw();
        }
    }

    boolean bitmapDeferred;
    Boolean moving, moveImmediately;
    private Boolean moveLoaded;

    private void drawContent(boolean imageReady, boolean forceRedraw, Rect dirtyRect) {
        if(isBitmapScreen()) {
            drawScreen();
            return;
        }
        if (isInOfficeMode()) {
            synchronized (getCanvas()) {
                getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
                officeMaterial.draw(getCanvas(), getShapeMatrix());
                drawScreen();
            }
            return;
        }
        System.currentTimeMillis();
        // A selection that no longer exists is released before drawing.
        if (!isSelected()) handleSelecteRelease(null);

        // dirtyRect is in image coordinates. useRect is the same area in screen coordinates and is
        // used for canvas clipping.
        boolean hasDirtyRect = dirtyRect != null;
        Rect hitRect = new Rect();
        Rect useRect = new Rect();
        if (hasDirtyRect) {
            hitRect = new Rect();
            hitRect.set(dirtyRect);
            useRect = new Rect(hitRect);
            rectToScreenPos(useRect);
        }

        synchronized (tempCanvas) {
            // A snapshot of the materials and the shape matrix, so changes made during drawing
            // don't affect this pass.
            List<Material> materials = new ArrayList<>(getMaterials());
            PageMatrix usePage = new PageMatrix(getShapeMatrix());
            final Canvas canvas2 = getCanvas();
            backgroundPaint.getColor();

            // moving is unboxed here, and moveImmediately and moveLoaded below, so all three must
            // be set before any draw.
            if (!bitmapDeferred && !forceRedraw && moving) {
                moving.booleanValue();
                handler.removeMessages(10);
                if (isMoveLoadPart()) {
                    // bitmapBusy allows one realtime rebuild at a time. The rebuild starts at once
                    // when moveImmediately is set, otherwise after 20 ms.
                    if(isMoveRealtime() && !bitmapBusy) {
                        bitmapBusy = true;
                        busyCounter.incrementAndGet();
                        Utils.runInNewThread(moveImmediately.booleanValue() ? 0 : 20, (args) -> rebuildScreen(args));
                    }
                } else if(moveBitmap == null && !moveLoaded) {
                    Utils.runInNewThread((arg) -> loadSuitBitmap(arg));
                }

                if (moving) {
                    // While moving, the cached page bitmap is drawn transformed to the current shape matrix.
                    currentPage.copyFrom(getShapeMatrix());
                    float scaleX = currentPage.scaleX;
                    float scaleY = currentPage.scaleY;
                    screenMatrix.reset();
                    drawMatrix.reset();
                    try {
                        Canvas canvas = getCanvas();
                        if (canvas != null && moveBitmap != null) {
                            canvas.save();
                            clipCanvas(canvas);
                            canvas.setDrawFilter(drawFilter);
                            // First matrix: maps moveBitmap pixels to image coordinates. With
                            // rect.left 200 and scale 0.5, the translate is 100 and the scale is
                            // 2, so pixel 0 maps to 200 and pixel 10 maps to 220.
                            screenMatrix.reset();
                            screenMatrix.setTranslate(moveShape.rect.left*moveShape.scale, moveShape.rect.top*moveShape.scale);
                            screenMatrix.postScale(1/moveShape.scale, 1/moveShape.scale);

                            drawMatrix.set(screenMatrix);
                            screenMatrix.reset();
                            // Second matrix: image to screen, x*scaleX - offsetX. With scaleX 1.5
                            // and offsetX 100, image x 220 lands at 230.
                            screenMatrix.setTranslate(-currentPage.offsetX, -currentPage.offsetY);
                            screenMatrix.preScale(scaleX, scaleY);
                            drawMatrix.postConcat(screenMatrix);

                            canvas.drawBitmap(moveBitmap, drawMatrix, bitmapPaint);
                            canvas.restore();
                        }
                    }finally {
                        // The view is invalidated even when no bitmap was drawn. The early return
                        // skips the full material pass and the selector.
                        invalidateView(null);
                    }
                    return;
                }
            } else {
                boolean clipped = false;
                if (hasDirtyRect) {
                    canvas2.save();
                    canvas2.clipRect(useRect);
                    clipped = true;
                }
                canvas2.drawColor(0, PorterDuff.Mode.CLEAR);
                Rect fitRect = new Rect();
                // fitRect is the image-space area used to skip materials outside it. With no dirty
                // rect, it is the whole canvas converted to image coordinates.
                if (dirtyRect == null) {
                    fitRect.set(0, 0, canvas2.getWidth(), canvas2.getHeight());
                    rectToImagePos(fitRect);
                } else {
                    fitRect.set(dirtyRect);
                }

                if (isContinuousFixedPages()) {
                    getPdfRenderer();
                    final int posIndex = getCurrentPageIndex();
                    iterateContinuousPages(getCurrentPageIndex(), true, true, true, (page, shapeMatrix, index) -> drawPageMaterials(posIndex, canvas2, page, shapeMatrix, index));
                } else {
                    if (isFixedPageMode()) {
                        RectF boundsRect = this.getClipRect(getCurrentPage(), usePage);
                        if(boundsRect != null) {
                            // save() is called only if the canvas isn't already saved, so the
                            // single restore below balances it.
                            if (!clipped) {
                                canvas2.save();
                            }
                            canvas2.clipRect(boundsRect);
                            clipped = true;
                        }
                    }
                    for (Material material : materials) {
                        if (material == null) {
                            continue;
                        }
                        material.getName();
                        if (material.isValid() && PanelUtils.isRectImpact(material.rect(), fitRect)) {
                            material.draw(canvas2, usePage);
                        }
                    }
                }

                if (clipped) {
                    try {
                        canvas2.restore();
                    } catch (Exception ex) {

                    }
                }
            }

            try {
                List<PanelNetManager.NetEraseRect> l = this.getNetEraseRect();
                if (!l.isEmpty()) {
                    if (hasDirtyRect) {
                        canvas2.save();
                        canvas2.clipRect(useRect);
                    }
                    for (int i = 0; i < l.size(); i++) {
                        PanelNetManager.NetEraseRect rect = l.get(i);
                        for (int j = 0; j < rect.list.size(); j++) {
                            Rect pt = rect.list.get(j);

                            if (hitRect.intersect(pt)) {
                                rectToScreenPos(pt);
                                this.drawBackgroud(this.peekPdfRenderer(), this.getNoteInfo(), canvas2, getCurrentPage(), pt, this.getShapeMatrix(), false, false);
                            }
                        }
                    }

                    // After erased areas are repainted with the background, the non-pen materials
                    // are drawn again on top. Pens are not redrawn here.
                    PageMatrix pageMatrix = this.getShapeMatrix();
                    for (Material material : materials) {
                        if (material != null) {
                            if (!(material instanceof Pen)) {
                                if (material.isValid()) {
                                    if (hasDirtyRect) {
                                        if (!PanelUtils.isRectImpact(material.rect(), dirtyRect)) {
                                            continue;
                                        }
                                    }
                                    material.draw(canvas2, pageMatrix);
                                }
                            }
                        }
                    }

                    if (hasDirtyRect) {
                        canvas2.restore();
                    }
                }
            } catch (Exception ex) {

            }

            if (!this.isContinuousFixedPages()) {
                if (this.isSelected() && this.isDrawSelector()) {
                    selector.draw(canvas2, usePage);
                }

            }
        }

        // Only the dirty area (in screen coordinates) is pushed when one was given; otherwise the
        // whole screen is pushed.
        if (imageReady) {
            drawScreen(hasDirtyRect ? useRect : null);
        }
    }

    private void handleTouchDown2(MotionEvent event) {
        int action = event.getActionMasked();
        if (isDownEvent(action)) {
            netManager.setLocker(true);
            netManager.setRoomLocked(true);
        } else {
            isUpEvent(action);
        }
    }

    private void unregisterManager(PanelManager manager) {
        instances.remove(manager);
    }

    /**
     * The panel is marked busy before the background copy starts. The method returns true without
     * waiting for it.
     */
    boolean copySelected(boolean createEvent, List<Material> rects, JSONArray array) {
        setBusy(true);
        XLog.dbg("doSelectedCopy");
        Utils.runInNewThread((args)-> pasteAndSync(rects, array, createEvent, args));
        return true;
    }

    void stopPanelHandler(){
        handler.scheduleClear();
    }

    /**
     * A pending scheduleShapeUpdate is dropped.
     */
    void cancelPendingMove(){
        handler.removeMessages(7);
    }

    boolean deleteSelected(boolean createEvent, List<Material> c) {
        return PanelDispatcher.raiseSelectedMaterials(this, createEvent, c);
    }

    /**
     * Removing the pending 7 first makes this a debounce: message 7 fires 2000 ms after the last
     * call, and nextPage holds the last target copied.
     */
    void scheduleShapeUpdate(PageMatrix target){
        handler.removeMessages(7);
        this.nextPage.copyFrom(target);
        handler.sendEmptyMessageDelayed(7, 2000L);
    }

    /**
     * Moves the given materials to the front of the material list, keeping their order. removeAll
     * first means none end up duplicated.
     */
    boolean selectMaterials(boolean createEvent, List<Material> list) {
        List<Material> materials = getMaterials();
        JSONObject object = new JSONObject();
        try {
            materials.removeAll(list);
            materials.addAll(0, list);
            if (createEvent) {
                object.put("action", 2);
                JSONArray ids = new JSONArray();
                for(final Material material: list) {
                    ids.put(material.getId());
                }
                object.put("ids", ids);
            }
        } catch (Exception ex) {
            XLog.error("select down: "+ Utils.getStackTrace(ex));
        }
        reDraw();
        if(createEvent) {
            handleEventListener(21, null, object);
        }
        return true;
    }

    void resumePanelHandler(){
        handler.clearNow();
    }

    boolean setMaterialsColor(boolean createEvent, int color, List<Material> c) {
        try {
            JSONObject object = new JSONObject();
            // With a null list, nothing changes, but if createEvent is set an empty JSON object is
            // still sent as event 21.
            if (c != null) {
                if (createEvent) {
                    object.put("action", 5);
                    JSONArray ids = new JSONArray();
                    for(final Material material: c) {
                        ids.put(material.getId());
                    }
                    object.put("ids", ids);
                    object.put("color", color);
                }
                for (Material material : c) {
                    material.setColor(color);
                }
                reDraw();
            }
            if (createEvent) {
                handleEventListener(21, null, object);
            }
        } catch (Exception ex) {
            XLog.error("set paint color: "+Utils.getStackTrace(ex));
        }
        return true;
    }

    boolean setMaterialsFillColor(boolean createEvent, int color, List<Material> c) {
        try {
            JSONObject object = new JSONObject();
            if (c != null) {
                if (createEvent) {
                    object.put("action", 6);
                    JSONArray ids = new JSONArray();
                    for(final Material material: c) {
                        ids.put(material.getId());
                    }
                    object.put("ids", ids);
                    object.put("color", color);
                }
                // Only fillable materials change, although the event lists the ids of all of them.
                for (Material material : c) {
                    if (material.isFillable()) {
                        material.setFillColor(color);
                    }

                }
                reDraw();
            }
            if (createEvent) {
                handleEventListener(21, null, object);
            }
        } catch (Exception ex) {
            XLog.error("set paint color: "+Utils.getStackTrace(ex));
        }
        return true;
    }

    /**
     * Also a debounce: message 14 fires 300000 ms (5 minutes) after the last call.
     */
    void resetIdleTimer(){
        handler.removeMessages(14);
        handler.sendEmptyMessageDelayed(14, 300000L);
    }

    public interface OnNotePageChanged {
        void onChanged(boolean reset);
        void onReset();
    }

    private boolean assistCover;
    private int firstPenColor;

    private class CoverLayoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XLog.dbg("panel event: " + action);
            // Ignored while in mark mode. A missing enable extra means false.
            if ("action.panel.set.cover_layout".equals(action)) {
                if(PanelManager.this.isMark()) return;
                String color = intent.getStringExtra("cover_layout:color");
                boolean enable = intent.getBooleanExtra("cover_layout:enable", false);
                try {
                    // Color.parseColor throws on a null or malformed string. That is caught and
                    // logged, and the tint is left unchanged.
                    int colorValue = Color.parseColor(color);
                    XLog.dbg("set cover #%x "+ enable, colorValue);
                    PenAction.setTint(enable, colorValue);
                    PanelManager.this.reDraw();
                } catch (Exception ex) {
                    XLog.error("cover layout", ex);
                }
            }
        }
    }

    private void registerCoverReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.panel.set.cover_layout");
        // The receiver is kept in a field so it can be unregistered later. context must be set
        // before this call.
        CoverLayoutReceiver receiver = coverLayoutReceiver = new CoverLayoutReceiver();
        context.registerReceiver(receiver, filter);
    }

    private void redrawAll(boolean a) {
        this.drawContent(a, false, null);
    }

    private boolean autoFit;
    PaintFlagsDrawFilter drawFilter;
    private CoverLayoutReceiver coverLayoutReceiver;
    Matrix screenMatrix;
    Matrix drawMatrix;
    private boolean bitmapBusy;
    private AtomicInteger busyCounter;
    private Paint backgroundPaint;
    PanelHandler handler;
}
